/*
 * Shows a user's trades in two swipeable tabs, one per entry of CATEGORY_KEYS, each tab backed by
 * its own DetailAdapter that keeps its own list, page number, busy flag and Bus. ViewHolder links
 * the ViewPager to the TabLayout and to one SwipeRefreshLayout that all tabs share. curAdapter
 * always points at the adapter of the visible tab, and pull-to-refresh, near-end scrolling, tab
 * switches and row clicks all act on it. A page request goes out through DataRequester on the
 * adapter's bus, and the reply comes back in withTradeList, which appends the orders, advances the
 * page and stops paging once a reply brings no orders.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseTradeList;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class TradeListActivity extends SecureActivity {
    private static final int PAGE_COUNT = 25;
    /**
     * Intent extra key holding the tab index; onCreate uses it directly as an index into adapters,
     * so it must be 0 or 1.
     */
    public static String EXTRA_CATEGORY = "com.seldario.small.CATEGORY";
    /**
     * CATEGORY_UN and CATEGORY_HAD are indexes that line up with CATEGORY_KEYS, adapters and pager
     * positions.
     */
    public static int CATEGORY_UN = 0;
    public static int CATEGORY_HAD = 1;
    /**
     * Each key is sent as the category argument of the trade list request, and the array length
     * sets how many adapters are built.
     */
    private static String[] CATEGORY_KEYS = {"confirmed", "closed"};
    private ViewHolder viewHolder;
    private DetailAdapter[] adapters = new DetailAdapter[CATEGORY_KEYS.length];
    /**
     * Adapter of the tab on screen; refresh, scroll paging and item clicks read it at the moment
     * they fire.
     */
    private DetailAdapter curAdapter;
    private int category = CATEGORY_UN;

    public static void toCategory(Activity activity, int category) {
        Intent intent = new Intent(activity, TradeListActivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        // With FLAG_ACTIVITY_SINGLE_TOP, an instance already at the top of the task is reused
        // rather than created, so onCreate does not run again for this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_list);
        initAppBar();
        // The adapters must exist before ViewHolder is built, because its pager calls
        // instantiateItem and its posted refresh goes through curAdapter.
        for (int i = 0; i < CATEGORY_KEYS.length; i++) adapters[i] = new DetailAdapter(i);
        category = getIntent().getIntExtra(EXTRA_CATEGORY, CATEGORY_UN);
        curAdapter = adapters[category];
        // Built last, because the constructor selects the pager item from category and posts a
        // first refresh on curAdapter.
        viewHolder = new ViewHolder(findViewById(R.id.content));
    }

    /**
     * The number of titles sets the page count, so it has to match the length of adapters.
     */
    class PageAdapter extends PagerAdapter {
        String[] titles = {"待出结果", "已完成"};

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand; the view itself is returned as
            // the page key, which is what the identity test in isViewFromObject expects.
            RecyclerView view = (RecyclerView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.trade_list_page, container, false);
            container.addView(view);
            // The same adapter instance is reused for a position, so loaded rows stay when a page
            // is built again.
            view.setAdapter(adapters[position]);
            view.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
            view.addItemDecoration(new ItemDecoration());
            view.addOnScrollListener(new ScrollListener());
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // Loads the next page once the list is scrolled close to its end.
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastItem = lm.findLastVisibleItemPosition();
            // This runs only on scroll state changes. For example, with 25 rows loaded, the next
            // page is asked for once the last visible position reaches 20. nextPage ignores calls
            // while a request is in flight or after paging has ended.
            if (lastItem >= recyclerView.getAdapter().getItemCount() - 5) curAdapter.nextPage();
        }
    }

    /**
     * Leaves a spacing_normal gap below each row and draws a divider drawable over that gap.
     */
    class ItemDecoration extends RecyclerView.ItemDecoration {
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        private Drawable divider = ResourcesCompat.getDrawable(getResources(),
                android.R.drawable.divider_horizontal_bright,
                getTheme());

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            // The last item gets no gap: with 3 items, positions 0 and 1 get spacing and position
            // 2 gets 0.
            outRect.set(0, 0, 0, position == count - 1 ? 0 : spacing);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Stops one short of getChildCount, so the last attached child gets no divider.
            for (int i = 0; i < parent.getChildCount() - 1; i++) {
                View child = parent.getChildAt(i);
                divider.setBounds(child.getLeft(),
                        child.getBottom(),
                        child.getRight(),
                        child.getBottom() + spacing);
                divider.draw(c);
            }
        }
    }

    class ViewHolder extends BaseViewHolder implements
            AdapterView.OnItemSelectedListener,
            SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
        private TabLayout tabLayout;
        private ViewPager viewPager;
        /**
         * Field initializers run after super(view), so get can already find the view inside the
         * given root.
         */
        private SwipeRefreshLayout refreshLayout = get(R.id.swipe_refresh);

        public ViewHolder(View view) {
            super(view);
            refreshLayout.setOnRefreshListener(this);
            tabLayout = get(R.id.trade_cate);
            viewPager = get(R.id.viewpager);
            PageAdapter adapter = new PageAdapter();
            viewPager.setAdapter(adapter);
            // The tab is selected before the page-change listener is added, so onPageSelected does
            // not fire for the starting tab, which onCreate has already put in curAdapter.
            viewPager.setCurrentItem(category);
            viewPager.addOnPageChangeListener(this);
            tabLayout.setupWithViewPager(viewPager);
            // The first load waits until the next animation frame; the isFinishing check keeps it
            // from starting once the activity is closing.
            ViewPost.postOnAnimation(refreshLayout, new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        refreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                }
            });
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onRefresh() {
            curAdapter.refresh();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A tab that has never been shown still has page 1 and moreData true, so switching to
            // it fetches its first page.
            curAdapter = adapters[position];
            if (curAdapter.moreData) curAdapter.nextPage();
            // The shared spinner follows the tab now shown: the other tab's reply leaves it alone.
            refreshLayout.setRefreshing(curAdapter.working);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class AdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView stateText = get(R.id.state_text);
        TextView productName = get(R.id.product_name);
        TextView cost = get(R.id.money);
        TextView odds = get(R.id.odds);
        TextView profit = get(R.id.profit);
        TextView tradeDate = get(R.id.trade_date);

        public AdapterViewHolder(View itemView) {
            super(itemView);
        }

        private <T extends View> T get(int id) {
            return (T) itemView.findViewById(id);
        }

        @Override
        public void onClick(View v) {
            // The item comes from the visible tab's list at this holder's adapter position; only
            // rows of view type 0 get this listener.
            TradeDetailActivity.show(TradeListActivity.this, curAdapter.data.get(getAdapterPosition()));
        }
    }

    /**
     * page is the next page to request and starts at 1; working is true while a request is in
     * flight; moreData turns false once a reply brings no orders.
     */
    private class DetailAdapter extends RecyclerView.Adapter<AdapterViewHolder> {
        public ArrayList<ResponseTradeList.TradeListItem> data = new ArrayList<>();
        boolean working = false;
        private String[] tradeState = {"已下单", "已成交", "部分成交", "已取消", "已出结果，猜对", "已出结果，猜错"};
        private int page = 1;
        /**
         * A separate bus per adapter means a reply to one tab's request reaches only that
         * adapter's handler.
         */
        private Bus bus = new Bus();
        private boolean moreData = true;
        private int position;

        public DetailAdapter(int position) {
            this.position = position;
            startManageBus(bus, this);
        }

        @Subscribe
        public void withTradeList(ResponseTradeList event) {
            if (!isFinishing()) {
                // working is cleared whatever the result, so a failed request can be tried again;
                // the shared spinner is stopped only if this adapter's tab is the one on screen.
                working = false;
                if (curAdapter == this) viewHolder.refreshLayout.setRefreshing(false);
                if (event.isSuccess()) {
                    // A null or empty orders list ends paging, and with no rows loaded
                    // getItemCount then returns 1 so the empty layout shows. A non-null but empty
                    // list still increments page.
                    moreData = event.data.orders != null && !event.data.orders.isEmpty();
                    if (event.data.orders != null) {
                        page++;
                        data.addAll(event.data.orders);
                        notifyDataSetChanged();
                    }
                    if (!moreData && curAdapter == this) {
                    }
                }
            }
        }

        /**
         * Ignored while a request is in flight; otherwise it empties the list on screen before
         * asking for page 1 again.
         */
        private void refresh() {
            if (!working) {
                page = 1;
                moreData = true;
                data.clear();
                notifyDataSetChanged();
                nextPage();
            }
        }

        private void nextPage() {
            // Keeps at most one request in flight per adapter and sends none after paging has
            // ended, until refresh sets moreData back to true.
            if (!working && moreData) {
                working = true;
                viewHolder.refreshLayout.setRefreshing(true);
                DataRequester.getInstance().tradeList(bus, CATEGORY_KEYS[position], page);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The position is ignored: either every row is the empty placeholder (type 1), when no
            // data is loaded and no more is coming, or every row is a normal item.
            return data.isEmpty() && !moreData ? 1 : 0;
        }

        @Override
        public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ? new AdapterViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trade_list_item, parent, false)) : new AdapterViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_trade, parent, false));
        }

        @Override
        public void onBindViewHolder(AdapterViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                holder.itemView.setOnClickListener(holder);
                ResponseTradeList.TradeListItem item = data.get(position);
                // Status below 4 shows the obsEnd time text in orange; 4 and above shows
                // tradeState[status] in green, for example status 5 picks the sixth entry.
                if (item.status < 4) {
                    holder.stateText.setText(item.obsEnd + "可查看收益结果");
                    holder.stateText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.app_orange, getTheme()));
                }
                else {
                    holder.stateText.setText(tradeState[item.status]);
                    holder.stateText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.green_title, getTheme()));
                }
                holder.productName.setText(item.pname);
                holder.cost.setText(IApplication.numberFormat.format(item.confirmed));
                holder.odds.setText(item.oddsRatio);
                holder.tradeDate.setText(item.created);
                // Statuses 0 to 2 show the pending text, status 4 shows the formatted win, and
                // status 3 or 5 and up falls to the no-income text.
                if (item.status < 3) {
                    holder.profit.setText("待出结果");
                }
                else if (item.status == 4) {
                    holder.profit.setText(IApplication.numberFormat.format(item.win));
                }
                else {
                    holder.profit.setText("无收入");
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // Before the first reply, moreData is true and the count is 0; after an empty final
            // reply, a single placeholder row is shown.
            return (!moreData && data.isEmpty()) ? 1 : data.size();
        }

    }

}
