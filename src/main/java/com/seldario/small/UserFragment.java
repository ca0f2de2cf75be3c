/*
 * Shows the logged-in user's account page: balance, rank position, win statistics, profit, closed
 * and holding order counts, and today's orders as rows. onRefresh requests the user summary on the
 * fragment's private bus and the card (pnr) info on the app-wide bus, and the @Subscribe handlers
 * update the views when the replies arrive. The pull-to-refresh spinner stays on until the pnr
 * reply for the current refresh has come in. Recharge and withdraw need a bound card. Without one,
 * the wanted activity is remembered in target and opened from onStart once the card is bound.
 */
package com.seldario.small;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldario.base.BaseActivity;
import com.seldario.base.BaseFragment;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseAmountMoney;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.ResponseTradeList;
import com.seldario.small.data.ResponseUserSummary;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class UserFragment extends BaseFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private TextView userPosition;
    private TextView guessState;
    private TextView userProfit;
    private TextView accountBalance;
    private TextView orderClosed;
    private TextView orderHolding;

    /**
     * Set in onCreate to exactly two fraction digits, so a credit of 12.5 is shown as 12.50.
     */
    private NumberFormat numberFormat = DecimalFormat.getNumberInstance();
    /**
     * Private bus that only this fragment subscribes to, and the one passed to userSummary in
     * onRefresh.
     */
    private Bus bus = new Bus();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the last successful amount reply, but only its credit is read, and only when the reply
     * arrives.
     */
    private ResponseAmountMoney.AmountMoney amountMoney;
    /**
     * Activity to open after the card-binding tip, set by onClick and cleared on every onStart.
     */
    private Class<? extends Activity> target;

    private ViewGroup tradeToday;
    /**
     * False until the pnr reply for the current refresh arrives, and reset by onRefresh.
     */
    private boolean cardReplied = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        // Both registrations come before onRefresh so that a reply posted to either bus reaches
        // the handlers.
        bus.register(this);
        IApplication.getBus().register(this);
        // Runs before any view exists, which is why the handlers check getView() before touching
        // views.
        onRefresh();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The deferred activity opens only if binding succeeded, and target is cleared either way
        // so a later start does not reopen it.
        if (User.isCardBinded() && target != null) {
            gotoActivity(target);
        }
        target = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Subscribe
    public void withUserSummary(ResponseUserSummary event) {
        // Handlers stay registered until onDestroy, so replies can arrive while no view exists or
        // while the activity is closing.
        if (getView() != null && !getActivity().isFinishing()) {
            // The spinner stays on while the pnr reply is still pending. If the summary comes
            // first the spinner keeps running, and withPnrInfo later turns it off.
            refreshLayout.setRefreshing(!cardReplied);
            if (event.isSuccess()) {
                // The redraw reads the static User.userSummary, not the event's payload.
                updateUserSummary();
            }
        }
    }

    @Subscribe
    public void withAmountMoney(ResponseAmountMoney event) {
        if (getView() == null) return;
        if (event.isSuccess()) {
            amountMoney = event.data;
            // Updates only the balance text; the rest of the summary views are left as they are.
            accountBalance.setText(numberFormat.format(amountMoney.credit));
        }
    }

    @Subscribe
    public void withPnrInfo(ResponsePnrInfo event) {
        // Set even when there is no view, so a summary reply that comes later stops the spinner.
        cardReplied = true;
        if (getView() != null && !getActivity().isFinishing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        refreshLayout = get(R.id.swipe_refresh);
        accountBalance = get(R.id.account_balance);
        userPosition = get(R.id.user_position);
        guessState = get(R.id.guess_state);
        userProfit = get(R.id.account_profit);
        orderClosed = get(R.id.order_closed);
        orderHolding = get(R.id.order_holding);
        refreshLayout.setOnRefreshListener(this);
        get(R.id.recharge_btn).setOnClickListener(this);
        get(R.id.withdraw_btn).setOnClickListener(this);
        get(R.id.capital_detail).setOnClickListener(this);
        get(R.id.trade_list).setOnClickListener(this);
        get(R.id.category_un).setOnClickListener(this);
        get(R.id.category_had).setOnClickListener(this);
        tradeToday = get(R.id.trade_today);
        // Redraws the cached summary at once when the view is recreated, without waiting for a new
        // reply.
        updateUserSummary();
    }

    private void updateUserSummary() {
        ResponseUserSummary.UserAllInfo info = User.userSummary;
        // With no summary yet, the views keep their layout defaults.
        if (info == null) return;
        accountBalance.setText(numberFormat.format(info.amountMoney.credit));
        userPosition.setText(String.valueOf(info.tradeStatus.position));
        // The win rate is win_count * 100 / trade_count in float, with two decimals. For example,
        // 3 wins of 8 trades gives 37.50, and %% prints a literal percent sign. A trade_count of 0
        // shows 0 instead of dividing by zero.
        guessState.setText(String.format("共购买%d次,赢%d次,赢率%s%%",
                info.tradeStatus.trade_count, info.tradeStatus.win_count,
                info.tradeStatus.trade_count == 0 ? "0" :
                        numberFormat.format((float) info.tradeStatus.win_count * 100 / info.tradeStatus.trade_count)));
        userProfit.setText(numberFormat.format(info.tradeStatus.win));
        orderClosed.setText(String.valueOf(info.orderStatus.closed));
        orderHolding.setText(String.valueOf(info.orderStatus.holding));
        // The old rows are cleared first so that repeated updates do not stack duplicates.
        tradeToday.removeAllViews();

        if (info.orderStatus.orders.isEmpty()) {
            ViewGroup.inflate(getActivity(), R.layout.empty_today, tradeToday);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < info.orderStatus.orders.size(); i++) {
                // The row is inflated with attachToRoot false and then added explicitly, so it
                // gets the container's layout params.
                View view = inflater.inflate(R.layout.trading_history_item, tradeToday, false);
                tradeToday.addView(view);
                // The holder is not stored and stays alive only as the row's click listener.
                TradeItemViewholder vh = new TradeItemViewholder(view);
                vh.update(info.orderStatus.orders.get(i));
            }
        }
        // The rank is hidden when the position is 0 or the simulation flag is set. INVISIBLE keeps
        // the space it takes in the layout.
        if (info.tradeStatus.position == 0 || PreferenceData.getInstance().getSp().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false)) {
            get(R.id.rank_container).setVisibility(View.INVISIBLE);
        } else {
            get(R.id.rank_container).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_user);
        inflater.inflate(R.menu.fragment_user, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the spinner and its animation so none keeps running on a detached view.
        refreshLayout.setRefreshing(false);
        refreshLayout.clearAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering mirrors onCreate and happens here rather than in onDestroyView.
        bus.unregister(this);
        IApplication.getBus().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_account) {
            gotoActivity(AccountActivity.class);
        } else if (R.id.menu_help == id) {
            WebIntent.startHelp(getActivity());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts a refresh only if none is running and the user is logged in, and shows the
        // spinner first since onRefresh does not.
        if (!refreshLayout.isRefreshing() && User.isLogin()) {
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        // All buttons are ignored while a refresh is in progress.
        if (refreshLayout.isRefreshing()) return;
        int id = v.getId();
        if (R.id.recharge_btn == id) {
            // In simulation mode recharge is refused with a toast, before the card check.
            if (inSimulation()) {
                showToast("请切换到真实账户");
            } else if (User.isCardBinded()) {
                gotoActivity(RechargeActivity.class);
            } else {
                target = RechargeActivity.class;
                // The chosen activity is remembered so that onStart can open it after the binding
                // flow returns.
                new BindeCardTipFragment().show(getFragmentManager(), "bind_tip");
            }
        } else if (R.id.withdraw_btn == id) {
            if (inSimulation()) {
                showToast("请切换到真实账户");
            } else if (User.isCardBinded()) {
                gotoActivity(WithdrawActivity.class);
            } else {
                target = WithdrawActivity.class;
                new BindeCardTipFragment().show(getFragmentManager(), "bind_tip");
            }
        } else if (R.id.capital_detail == id) {
            gotoActivity(CapitalListActivity.class);
        } else if (R.id.trade_list == id) {
            gotoActivity(TradeListActivity.class);
        } else if (R.id.category_had == id) {
            // Both category buttons open the trade list filtered by a TradeListActivity category
            // constant.
            TradeListActivity.toCategory(getActivity(), TradeListActivity.CATEGORY_HAD);
        } else if (R.id.category_un == id) {
            TradeListActivity.toCategory(getActivity(), TradeListActivity.CATEGORY_UN);
        }
    }

    @Override
    public void onRefresh() {
        // When logged out nothing is requested and the spinner state is left unchanged.
        if (User.isLogin()) {
            // Each refresh waits for its own pnrInfo response again.
            cardReplied = false;
            // The summary reply goes to the private bus and the pnr reply to the app bus; both are
            // handled here.
            DataRequester.getInstance().userSummary(bus);
            DataRequester.getInstance().pnrInfo(IApplication.getBus());
        }
    }


    /**
     * Fills one order row and opens its detail screen on click, using the item from the last
     * update call.
     */
    private class TradeItemViewholder extends BaseViewHolder {

        private TextView time;
        private TextView productName;
        private TextView money;
        private TextView odds;
        private TextView result;
        /**
         * Labels indexed by item.status, so status must be in 0..5.
         */
        private String[] tradeState = {"已下单", "已成交", "部分成交", "已取消", "已出结果，猜对", "已出结果，猜错"};
        ResponseTradeList.TradeListItem data;

        public TradeItemViewholder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            time = get(R.id.time);
            productName = get(R.id.product_name);
            money = get(R.id.money);
            odds = get(R.id.odds);
            result = get(R.id.result);
        }

        public void update(ResponseTradeList.TradeListItem item) {
            data = item;
            // Shows the first ten characters of obsEnd, which must be at least ten characters long
            // or substring throws.
            time.setText(String.format("%s出结果", item.obsEnd.substring(0, 10)));
            productName.setText(item.pname);
            money.setText(IApplication.numberFormat.format(item.confirmed));
            odds.setText(item.oddsRatio);
            result.setText(tradeState[item.status]);
        }

        @Override
        public void onClick(View v) {
            TradeDetailActivity.show(UserFragment.this.getActivity(), data);
        }
    }

    /**
     * Reads the same preference flag that hides the rank in updateUserSummary.
     */
    protected boolean inSimulation() {
        return PreferenceData.getInstance().getSp().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false);
    }


}
