/*
 * Shows a ranking board that switches between weekly, yearly, current-month and two earlier-month
 * lists, plus the signed-in user's own statistics above it. Five RankAdapter objects are built in
 * onCreate, one per request path. Each adapter keeps its own result and has its own event bus, so
 * a response reaches only the adapter that asked for it. The radio group and the month spinner
 * only choose which adapter the ListView shows, loading it if it is still empty. The spinner is
 * created in onCreateOptionsMenu, which then checks the month button, so the menu must be built
 * after the view exists.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldario.base.BaseActivity;
import com.seldario.base.BaseFragment;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.User;
import com.seldario.small.data.UserUpdatEvent;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RankingListFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    private ListView listView;
    private View footer;
    private View footerContent;

    //根据界面显示情况保存数据
    private RankAdapter[] adapters = new RankAdapter[5];
    /**
     * The adapter the ListView is showing. Only this adapter may write the self statistics panel
     * or hide the footer.
     */
    private RankAdapter curAdapter;

    private Spinner spinner;
    //0 - n
    private String[] spinnerEntry = new String[]{"本月", "", ""};
    /**
     * yyyyMM strings for the current month and the two months before it, filled in onCreate.
     */
    private String[] spinnerDate = new String[3];

    /**
     * Request path for each adapter, indexed the same as adapters. Slots 3 and 4 are filled in
     * onCreate with "month/" plus the yyyyMM of the two earlier months.
     */
    private String[] path = new String[]{"week", "month", "year", "", ""};

    //use to show self statistics
    private View userRanking;
    /**
     * The self statistics views are shared by all adapters and are written only through
     * RankAdapter.updateUser.
     */
    private TextView userGain;
    private TextView userWin;
    private TextView userPosition;
    private HoloCircularProgressBar winPercent;
    private HoloCircularProgressBar gainPercent;

    private RadioGroup rankGroup;

    public RankingListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        IApplication.getBus().register(this);

        // Steps back one month per pass. Slot 0 keeps the fixed current-month label, and slots 1
        // and 2 get the month number, which is 1-based because Calendar.MONTH counts from 0.
        // Calendar.add carries into the previous year, so the month before January yields December
        // with the previous year's yyyyMM.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        int i;
        for (i = 0; i < spinnerDate.length; i++) {
            spinnerDate[i] = sdf.format(calendar.getTime());
            if (i > 0) {
                spinnerEntry[i] = String.format("%d月", calendar.get(Calendar.MONTH) + 1);
                path[i + 2] = "month/" + spinnerDate[i];
            }
            calendar.add(Calendar.MONTH, -1);
        }

        // Adapter order follows path: 0 week, 1 current month, 2 year, 3 last month, 4 the month
        // before.
        for (i = 0; i < adapters.length; i++) {
            adapters[i] = new RankAdapter(path[i]);
        }

        // The weekly board is shown first; onViewCreated attaches it and starts its load.
        curAdapter = adapters[0];
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests with an empty path through the application bus rather than an adapter's own
        // bus, on every resume.
        DataRequester.getInstance().rankingList(IApplication.getBus(), "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        listView = get(R.id.list);

        // The footer is added before setAdapter. It stays in the list, but its content is hidden
        // once the shown adapter's first load succeeds.
        footer = LayoutInflater.from(view.getContext()).inflate(R.layout.list_footer, listView, false);
        footerContent = footer.findViewById(R.id.footer);
        listView.addFooterView(footer);

        listView.setAdapter(curAdapter);
        // refresh does nothing if a load for this adapter is already running.
        curAdapter.refresh();

        userRanking = get(R.id.user_ranking);
        rankGroup = get(R.id.ranking_group);
        rankGroup.setOnCheckedChangeListener(this);
        userGain = get(R.id.user_gain_text);
        userPosition = get(R.id.user_position);
        userWin = get(R.id.user_win_text);
        winPercent = get(R.id.user_win);
        gainPercent = get(R.id.user_gain);

        // Hides the panel straight away for a signed-out user; updateUser can show it again once
        // data arrives.
        if (!User.isLogin()) {
            userRanking.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void withUserUpdate(UserUpdatEvent event) {
        // Events can arrive while the fragment has no view, and then the view fields may not be
        // set.
        if (getView() != null) {
            if (User.isLogin()) {
                userRanking.setVisibility(View.VISIBLE);
            } else {
                userRanking.setVisibility(View.GONE);
            }

            //需要重新构造界面
            // Every adapter loads again, since each holds the previous user's own statistics.
            for (RankAdapter adapter : adapters) {
                // Loads already running are not restarted, because refresh checks the working
                // flag.
                adapter.refresh();
            }
            // Fills the panel from the data this adapter already holds. When the new load
            // succeeds, withData calls updateUser again.
            curAdapter.updateUser();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Assumes the host is a BaseActivity with a support action bar.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        getActivity().getMenuInflater().inflate(R.menu.fragment_ranking, menu);

        MenuItem menuItem = menu.findItem(R.id.ranking_spinner);
        spinner = (Spinner) MenuItemCompat.getActionView(menuItem);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerEntry);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(this);

        actionBar.setTitle(R.string.title_ranking);

        // Checking the button fires onCheckedChanged, which reads spinner. That is why spinner
        // must be assigned above this line.
        rankGroup.check(R.id.month);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IApplication.getBus().unregister(this);
        // Each adapter registered itself on its own bus in its constructor, so it is unregistered
        // here from that bus.
        for (int i = 0; i < adapters.length; i++) {
            adapters[i].bus.unregister(adapters[i]);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner position 0 is the current month (adapter 1), and positions 1 and 2 are the
        // earlier months (adapters 3 and 4).
        if (position == 0) {
            curAdapter = adapters[1];
        } else if (position == 1) {
            curAdapter = adapters[3];
        } else if (position == 2) {
            curAdapter = adapters[4];
        }

        // setAdapter replaces the list contents; the footer added earlier stays.
        listView.setAdapter(curAdapter);

        // An empty board means the adapter has never loaded or its last load returned no rows. In
        // both cases a load is requested unless one is already running.
        if (curAdapter.getCount() == 0) {
            curAdapter.refresh();
        }

        // Shows the selected period's own statistics, or clears and hides the panel if that
        // adapter has none yet.
        curAdapter.updateUser();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the month board uses the spinner, so it is hidden for week and year.
        if (R.id.week == checkedId) {
            curAdapter = adapters[0];
            spinner.setVisibility(View.GONE);
        } else if (R.id.month == checkedId) {
            curAdapter = adapters[1];
            spinner.setVisibility(View.VISIBLE);
            // Resets the spinner to the current month. That selection also arrives in
            // onItemSelected, which switches to adapter 1.
            spinner.setSelection(0);
        } else if (R.id.year == checkedId) {
            curAdapter = adapters[2];
            spinner.setVisibility(View.GONE);
        }

        listView.setAdapter(curAdapter);

        // Same loading rule as in onItemSelected.
        if (curAdapter.getCount() == 0) {
            curAdapter.refresh();
        }

        curAdapter.updateUser();
    }

    /**
     * Holds one period's ranking and renders its rows. Because each instance has its own bus, each
     * response lands in the right adapter.
     */
    private class RankAdapter extends BaseAdapter {
        /**
         * Private to this adapter: DataRequester posts this adapter's result here.
         */
        private Bus bus;
        /**
         * True from refresh until a response arrives, so repeated switches do not send duplicate
         * requests. It stays true if the response arrives while the activity is finishing.
         */
        private boolean working = false;
        /**
         * Starts as an empty DataRanking, so getCount returns 0 and me is null before the first
         * load.
         */
        private ResponseRanking.DataRanking data;
        /**
         * Shows at most two decimals in the default locale, so 66.666 is shown as 66.67 and 3.5 as
         * 3.5.
         */
        private NumberFormat format;
        private String path;

        public RankAdapter(String path) {
            bus = new Bus();
            data = new ResponseRanking.DataRanking();
            format = DecimalFormat.getNumberInstance();
            this.path = path;
            bus.register(this);
            format.setMaximumFractionDigits(2);
        }

        /**
         * A request is sent only when none is running for this adapter.
         */
        public void refresh() {
            if (!working) {
                working = true;
                DataRequester.getInstance().rankingList(bus, path);
            }
        }

        public void updateUser() {
            // No own entry: the panel is cleared and hidden so an earlier period's figures are not
            // left showing.
            if (data.me == null) {
                userWin.setText("");
                userGain.setText("");
                userPosition.setText("");
                winPercent.setProgress(0);
                gainPercent.setProgress(0);
                userRanking.setVisibility(View.GONE);
            } else {
                userRanking.setVisibility(View.VISIBLE);
                // win and gain are written with a % sign, so they are treated as percentages.
                userWin.setText(format.format(data.me.win) + "%");
                userGain.setText(format.format(data.me.gain) + "%");
                userPosition.setText(String.valueOf(data.me.position));

                // Float division scales the percentage to a fraction, so a win of 75 gives 0.75.
                winPercent.setProgress(data.me.win / 100);
                gainPercent.setProgress(data.me.gain / 100);
            }

            //如果有模拟环境，则隐藏用户的信息
            if (PreferenceData.getInstance().getSp().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false)) {
                // Runs after both branches, so in the simulation environment the panel is hidden
                // even when data.me exists.
                userRanking.setVisibility(View.GONE);
            }
        }

        @Subscribe
        public void withData(ResponseRanking event) {

            // Ignores responses that arrive while the host activity is closing.
            if (getActivity().isFinishing()) {
                return;
            }

            // Cleared on any response, successful or not, so a failed load can be retried by the
            // next refresh.
            working = false;
            if (event.isSuccess()) {
                // A failed response keeps the previous data.
                data = event.data;
                notifyDataSetChanged();
                // Only the adapter on screen may fill the self statistics or hide the footer. A
                // background adapter finishing its load must not change them for another list.
                if (curAdapter == this) {
                    // Fills the panel with this period's figures once they arrive for the list on
                    // screen.
                    updateUser();
                    footerContent.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public int getCount() {
            // Board size; 0 also drives the load-on-switch checks.
            return data.board.size();
        }

        @Override
        public Object getItem(int position) {
            return data.board.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard ListView reuse: a new row gets a holder stored in its tag, and a recycled
            // row gets its holder back from that tag.
            View result;
            RankHolder holder;
            if (convertView == null) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_list_item, parent, false);
                holder = new RankHolder(result);
                result.setTag(holder);
            } else {
                result = convertView;
                holder = (RankHolder) result.getTag();
            }

            // Rows follow board order. The displayed rank number comes from item.position.
            ResponseRanking.RankingItem item = data.board.get(position);
            holder.order.setText(String.valueOf(item.position));
            holder.winRate.setText(format.format(item.win) + "%");
            // The bar gets the win percentage truncated to an int, so 66.9 shows as 66.
            holder.progressBar.setProgress((int) item.win);
            holder.phone.setText(item.user);
            holder.profit.setText(format.format(item.gain) + "%");
            // INVISIBLE rather than GONE keeps the row layout the same for every position.
            holder.rankingFirst.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

            // The first three list rows get their own circle images, and every other row shares
            // one.
            if (position == 0) {
                holder.rankingCircle.setImageResource(R.drawable.circle1);
            } else if (position == 1) {
                holder.rankingCircle.setImageResource(R.drawable.circle2);
            } else if (position == 2) {
                holder.rankingCircle.setImageResource(R.drawable.circle3);
            } else {
                holder.rankingCircle.setImageResource(R.drawable.circle);
            }

            return result;
        }
    }

    /**
     * Caches the views of one ranking row so getView does not look them up again on reuse.
     */
    private class RankHolder extends BaseViewHolder {
        private TextView order;
        private TextView winRate;
        private TextView phone;
        private TextView profit;
        private View rankingFirst;
        private ProgressBar progressBar;
        private ImageView rankingCircle;

        public RankHolder(View view) {
            super(view);
            order = get(R.id.order);
            phone = get(R.id.phone);
            winRate = get(R.id.win_rate);
            profit = get(R.id.profit);
            progressBar = get(R.id.progress);
            rankingFirst = get(R.id.ranking_first);
            rankingCircle = get(R.id.ranking_circle);
        }
    }
}
