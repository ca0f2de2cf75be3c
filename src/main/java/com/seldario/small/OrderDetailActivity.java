/*
 * Shows a single order, identified by the id carried as the intent's data string. The first load
 * starts on the next animation frame after the views are bound, and each swipe-to-refresh repeats
 * it. The response arrives through a private bus, which is handed to startManageBus with this
 * activity. withOrderDetail then fills the views from the first order in the list. The inner
 * ViewHolder owns the views, the click handling and the refresh listener; the activity handles the
 * menu and the response.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseTradeList;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class OrderDetailActivity extends SecureActivity {

    /**
     * Passed to every orderDetail request so that withOrderDetail receives the ResponseTradeList.
     */
    private Bus bus = new Bus();

    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        initAppBar();
        startManageBus(bus, this);
        // Built after setContentView because it looks up its views inside R.id.content.
        viewHolder = new ViewHolder(findViewById(R.id.content));
    }

    @Subscribe
    public void withOrderDetail(ResponseTradeList responseOrder) {
        if (!isFinishing()) {
            // The spinner is stopped on success and on failure alike, so after a failure the user
            // can pull to try again.
            viewHolder.refreshLayout.setRefreshing(false);
            if (responseOrder.isSuccess()) {
                // Only the first order in the returned list is shown.
                ResponseTradeList.TradeListItem item = responseOrder.data.orders.get(0);
                viewHolder.selectedProduct.setText(item.pname);
                // Drops the first two characters of the days extra that OptionDetailInputFragment
                // forwarded.
                viewHolder.selectedDate.setText(getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_OPTION_DAYS).substring(2));
                viewHolder.selectedOdds.setText(String.format("%s倍", item.oddsRatio));
                // For "call" the lower strike is shown, for "range" both bounds as lower%-upper%
                // (for example 2 and 5 give "2%-5%"), and for any other type the upper strike.
                if ("call".equals(item.optionType)) {
                    viewHolder.forecastResult.setText(String.format("%s%%", item.strikeLower));
                } else if ("range".equals(item.optionType)) {
                    viewHolder.forecastResult.setText(String.format("%s%%-%s%%", item.strikeLower, item.strikeUpper));
                } else {
                    viewHolder.forecastResult.setText(String.format("%s%%", item.strikeUpper));
                }
                viewHolder.forecastDate.setText(String.format("%s比%s收盘点数",
                        item.obsEnd.substring(0, 10), item.obsStart.substring(0, 10)));
                viewHolder.outMoney.setText(String.format("%s元", item.quantity));
                viewHolder.profitEndDate.setText(String.format("请于%s日之后查看收益结果", item.obsEnd.substring(0, 10)));
            } else {
                showToast("订单信息获取失败,下拉重试");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The order-list menu item opens the trade list; every other item goes to the default
        // handling.
        if (R.id.order_list == item.getItemId()) {
            gotoActivity(TradeListActivity.class);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //============================viewHolder============================
    class ViewHolder extends BaseViewHolder implements SwipeRefreshLayout.OnRefreshListener {
        private TextView selectedDate;
        private TextView selectedOdds;
        private TextView selectedProduct;
        private TextView outMoney;
        private TextView forecastDate;
        private TextView forecastResult;
        private TextView profitEndDate;
        private SwipeRefreshLayout refreshLayout;

        public ViewHolder(View container) {
            super(container);
            selectedDate = (TextView) get(R.id.select_date);
            selectedOdds = (TextView) get(R.id.select_odds);
            selectedProduct = (TextView) get(R.id.select_product);
            outMoney = (TextView) get(R.id.out_money);
            forecastDate = (TextView) get(R.id.forecast_date);
            forecastResult = (TextView) get(R.id.forecast_result);
            profitEndDate = (TextView) get(R.id.profit_end_date);
            refreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(this);
            get(R.id.back).setOnClickListener(this);
            get(R.id.sysm).setOnClickListener(this);
            get(R.id.detail).setOnClickListener(this);
            // Defers the first load to the next animation frame, where the spinner is shown and
            // the request sent unless the activity is already finishing.
            ViewPost.postOnAnimation(selectedDate, new Runnable() {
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
        public void onClick(View v) {
            // Back only closes this screen; the detail button opens the trade list and also
            // finishes this activity, so the order screen is not left underneath.
            if (R.id.back == v.getId()) {
                OrderDetailActivity.this.finish();
            } else if (R.id.sysm == v.getId()) {
                WebIntent.startSYSM(OrderDetailActivity.this);
            } else if (R.id.detail == v.getId()) {
                gotoActivity(TradeListActivity.class);
                OrderDetailActivity.this.finish();
            }
        }

        @Override
        public void onRefresh() {
            // The order id is the intent data string that OptionDetailInputFragment set from the
            // buy response.
            DataRequester.getInstance().orderDetail(bus, getIntent().getDataString());
        }
    }
}
