/*
 * Detail screen where the user picks an option on one product. The intent carries the product as
 * JSON, used for the title and labels, and the product id as its data string. The view holder then
 * requests fresh product data, and withProductData keeps the entry for that id and checks the
 * operation named in the intent. That check runs a chain: operation listener sets curOdds and the
 * text format and checks a term button, the term listener sets the seek bar range and curOddsInfo,
 * and each seek bar position updates the text and requests odds info after a short delay. The buy
 * button requires login and a bound card, then opens the input screen for a result.
 */
package com.seldario.small;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseProduct;
import com.seldario.small.data.ResponseProductOddsInfo;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OptionDetailActivity extends SecureActivity {

    /**
     * Intent extra holding one of the OPERATION_ values; anything other than up or area is treated
     * as down.
     */
    public static final String OPERATION = "operation";

    private static final int REQUEST_INPUT = 10;

    /**
     * Main-thread handler used to delay odds-info requests while the seek bar moves.
     */
    private Handler handler = new Handler();
    private Bus bus = new Bus();

    private ViewHolder viewHolder;

    public static final int OPERATION_UP = 0;
    public static final int OPERATION_AREA = 1;
    public static final int OPERATION_DOWN = 2;

    /**
     * Starts as the intent JSON so the view holder can show the name, then is replaced by the
     * entry from the product reply.
     */
    private ResponseProduct.ResponseProductDataItem data;
    private String productId;
    /**
     * Format for the forecast text; arguments are 1 strikeLower, 2 the absolute strikeUpper, 3
     * oddsRatio, and each operation uses only the one it needs.
     */
    private String formater;

    private ResponseProduct.ProductOdds curOdds;
    /**
     * Odds entries for the checked term; the seek bar progress indexes this list.
     */
    private ArrayList<ResponseProduct.ProductOddsInfo> curOddsInfo;
    /**
     * Receives the server time from the odds-info reply; a parse failure leaves the previous
     * value.
     */
    private Calendar now = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_detail);

        startManageBus(bus, this);

        String json = getIntent().getStringExtra(Extra.DATA);
        data = new Gson().fromJson(json, ResponseProduct.ResponseProductDataItem.class);

        productId = getIntent().getDataString();

        viewHolder = new ViewHolder();

        setTitle(data.info.name);
        initAppBar();
    }

    /**
     * Set when buying sent the user to sign in, so that returning to this screen resumes the
     * purchase.
     */
    private boolean retryInput = false;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Without a bound card the flag stays set, so a later restart can still resume once the
        // card is bound.
        if (User.isLogin() && retryInput && User.isCardBinded()) {
            retryInput = false;
            onBuyClicked(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cpsm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        if (R.id.nav_rule == id) {
            WebIntent.startCPSM(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful purchase on the input screen closes this screen too.
        if (REQUEST_INPUT == requestCode && RESULT_OK == resultCode) {
            finish();
        }
    }

    /**
     * The view is never read, which lets onRestart call this with null; taps are ignored while a
     * request is in flight.
     */
    public void onBuyClicked(View view) {
        if (!isFinishing() && !viewHolder.refreshLayout.isRefreshing()) {
            if (!User.isLogin()) {
                retryInput = true;
                gotoActivity(SigninActivity.class);
            } else if (!User.isCardBinded()) {
                new BindeCardTipFragment().show(getSupportFragmentManager(), "bind_tip");
            } else {
                gotoInput();
            }
        }
    }

    private void gotoInput() {
        Intent intent = new Intent(this, OptionDetailInputActivity.class);
        // Sends the selection made on the seek bar and the texts as currently shown, so the input
        // screen sees exactly what the user chose.
        intent.putExtra(OptionDetailInputActivity.EXTRA_OPTION_INFO, new Gson().toJson(oddsInfo));
        intent.putExtra(OptionDetailInputActivity.EXTRA_PRODUCT_INFO, new Gson().toJson(data.info));
        intent.putExtra(OptionDetailInputActivity.EXTRA_FORECAST_RESULT, viewHolder.forecastResult.getText().toString());
        intent.putExtra(OptionDetailInputActivity.EXTRA_OPTION_DAYS, viewHolder.selectedDate.getText().toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_INPUT);
    }

    @Subscribe
    public void withProductData(ResponseProduct event) {
        if (!isFinishing()) {
            viewHolder.refreshLayout.setRefreshing(false);
            if (event.isSuccess() && event.data != null && !event.data.isEmpty()) {

                // The reply maps ids to products; the id comes from the intent's data string.
                data = event.data.get(productId);
                if (data == null) {
                    showToast("产品信息获取失败");
                    finish();
                } else  if (data.call == null || data.range == null || data.put == null){
                    showToast(R.string.error_invalid_time);
                    finish();
                } else {
                    int op = getIntent().getIntExtra(OPERATION, OPERATION_UP);
                    // Checking the operation button starts the listener chain that fills the term
                    // buttons and the seek bar.
                    viewHolder.initOperation(op);
                    viewHolder.refreshLayout.setVisibility(View.VISIBLE);
                }
            } else {
                showToast("产品信息获取失败");
                finish();
            }
        }
    }

    @Subscribe
    public void withProductOddsInfo(ResponseProductOddsInfo event) {
        // Cleared before the finishing check, so prepareUpdateOddsInfo never cancels a request
        // that has already answered.
        oddsInfoRequest = null;
        if (!isFinishing()) {
            if (event.isSuccess()) {
                viewHolder.refreshLayout.setRefreshing(false);
                // Pulling is turned off once odds are loaded and turned back on after a failure,
                // so a pull retries through onRefresh with the current seek bar position.
                viewHolder.refreshLayout.setEnabled(false);

                viewHolder.remain.setText(event.data.remain + "%");

                // Expects date, time and milliseconds; other text throws and is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    now.setTime(sdf.parse(event.data.now));
                } catch (ParseException e) {}

                viewHolder.refreshLayout.setVisibility(View.VISIBLE);
            } else {
                showToast("产品信息获取失败,下拉重试");
                viewHolder.refreshLayout.setRefreshing(false);
                viewHolder.refreshLayout.setEnabled(true);
            }
        }
    }

    private ResponseProduct.ProductOddsInfo oddsInfo;

    private void resetOdds(int progress) {
        // Progress is kept from 0 to size minus one by setMax in DayCheckedListener, so the index
        // stays in range.
        oddsInfo = curOddsInfo.get(progress);
        // Pads the ratio to two characters: a ratio of 5 shows as " 5倍收益".
        viewHolder.selectedOdds.setText(String.format("%2d倍收益", oddsInfo.oddsRatio));
        // For a rise with strikeLower 1.5, the format "上涨%1$1.2f%%" gives "上涨1.50%".
        viewHolder.forecastResult.setText(String.format(formater
                , oddsInfo.strikeLower, Math.abs(oddsInfo.strikeUpper), oddsInfo.oddsRatio));
        // Takes the first ten characters of the observation timestamps, the date part; shorter
        // strings would throw.
        viewHolder.endDate.setText(oddsInfo.obsEnd.substring(0, 10));
        viewHolder.startDate.setText(oddsInfo.obsStart.substring(0, 10));

        viewHolder.profitEndDate.setText(String.format("请于%s日查看收益结果", oddsInfo.obsEnd.substring(0, 10)));

        // Adds the third argument so the popup also names the ratio.
        viewHolder.selectedPopup.setText(String.format(formater + "可获得%3$d倍收益"
                , oddsInfo.strikeLower, Math.abs(oddsInfo.strikeUpper), oddsInfo.oddsRatio));
    }

    private DataRequester.DataRequest oddsInfoRequest;
    /**
     * Text updates at once, but the network call is delayed: any running request is cancelled and
     * any queued one removed, then one is queued 200 ms out, so a fast drag from position 0 to 6
     * sends only the request for 6.
     */
    private void prepareUpdateOddsInfo(int progress) {
        resetOdds(progress);

        if (oddsInfoRequest != null) {
            oddsInfoRequest.cancel();
        }
        handler.removeCallbacks(updateOddsInfoRunnable);
        handler.postDelayed(updateOddsInfoRunnable, 200);
    }

    /**
     * Reads oddsInfo when it runs, so it always requests the latest selection.
     */
    private Runnable updateOddsInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                oddsInfoRequest = DataRequester.getInstance().productOddsInfo(bus, oddsInfo.id);
            }
        }
    };

    class ViewHolder extends BaseViewHolder implements SwipeRefreshLayout.OnRefreshListener
    , View.OnClickListener {
        /**
         * Field initializers run after the super constructor, so get can already find views here.
         */
        RadioGroup opGroup = (RadioGroup) get(R.id.group);
        SeekBar odds;
        RadioGroup dayGroup;
        RadioButton day1;
        RadioButton day7;
        RadioButton day30;
        RadioButton day90;
        TextView selectedProduct;
        TextView selectedOdds;
        TextView selectedDate;
        TextView selectedPopup;

        SwipeRefreshLayout refreshLayout;

        TextView startDate;
        TextView endDate;
        TextView forecastResult;
        TextView remain;
        TextView optionName;

        TextView profitEndDate;

        public ViewHolder() {
            super(findViewById(R.id.content));

            opGroup.setOnCheckedChangeListener(new OpCheckedListener());

            odds = (SeekBar) get(R.id.odds);

            dayGroup = (RadioGroup) get(R.id.day_group);
            dayGroup.setOnCheckedChangeListener(new DayCheckedListener());

            day1 = (RadioButton) get(R.id.date1);
            day7 = (RadioButton) get(R.id.date7);
            day30 = (RadioButton) get(R.id.date30);
            day90 = (RadioButton) get(R.id.date90);

            selectedProduct = (TextView) get(R.id.select_product);
            // Reads the intent copy of the product because the reply has not arrived yet.
            selectedProduct.setText(data.info.name);
            selectedOdds = (TextView) get(R.id.select_odds);
            selectedDate = (TextView) get(R.id.select_date);
            selectedPopup = (TextView) get(R.id.select_popup);

            refreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(this);

            get(R.id.sysm).setOnClickListener(this);

            startDate = (TextView) get(R.id.start_date);
            endDate = (TextView) get(R.id.end_date);
            forecastResult = (TextView) get(R.id.forecast_result);
            remain = (TextView) get(R.id.remain);
            optionName = (TextView) get(R.id.option_name);
            optionName.setText("您预测" + data.info.name + "指数");

            profitEndDate = (TextView) get(R.id.profit_end_date);

            // Posted so the first product request starts after layout, with the spinner shown.
            ViewPost.postOnAnimation(profitEndDate, new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        refreshLayout.setRefreshing(true);

                        DataRequester.getInstance().product(bus, productId);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sysm) {
                WebIntent.startSYSM(OptionDetailActivity.this);
            }
        }

        /**
         * Checking a button fires OpCheckedListener even when the same operation is picked again
         * after clearCheck.
         */
        void initOperation(int op) {
            if (op == OPERATION_UP) {
                viewHolder.opGroup.check(R.id.guess_up);
            } else if (OPERATION_AREA == op) {
                viewHolder.opGroup.check(R.id.guess_area);
            } else {
                viewHolder.opGroup.check(R.id.guess_down);
            }
        }

        @Override
        public void onRefresh() {
            // Repeats only the odds-info request for the current position; product data is not
            // fetched again.
            prepareUpdateOddsInfo(odds.getProgress());
        }
    }

    /**
     * Registered on the seek bar only after the first operation is chosen, so progress changes
     * cannot reach resetOdds before curOddsInfo exists.
     */
    class OpCheckedListener implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // formater and curOdds must be set before resetDays, because checking a day button
            // runs DayCheckedListener, which reads curOdds, and resetOdds, which reads formater.
            // The day buttons are cleared first, so the term checked below always reports a
            // change, even when it was already checked for the previous operation.
            viewHolder.dayGroup.clearCheck();
            // Rise shows strikeLower; range and fall show the absolute strikeUpper.
            if (R.id.guess_up == checkedId) {
                curOdds = data.call;
                formater = "上涨%1$1.2f%%";
                resetDays(data.call);
            } else if (R.id.guess_area == checkedId) {
                formater = "涨跌幅小于%2$1.2f%%";
                curOdds = data.range;
                resetDays(data.range);
            } else if (R.id.guess_down == checkedId) {
                formater = "下跌%2$1.2f%%";
                curOdds = data.put;
                resetDays(data.put);
            }

            viewHolder.odds.setOnSeekBarChangeListener(this);
        }

        /**
         * Terms are checked from longest to shortest, so the shortest available one ends checked:
         * with 7 and 30 days present, 30 is checked and then 7. Each check fires
         * DayCheckedListener, and terms without odds are hidden.
         */
        void resetDays(ResponseProduct.ProductOdds odds) {
            if (visbleIfNotEmpty(viewHolder.day90, odds.day90)) {
                viewHolder.dayGroup.check(R.id.date90);
            }
            if (visbleIfNotEmpty(viewHolder.day30, odds.day30)) {
                viewHolder.dayGroup.check(R.id.date30);
            }
            if (visbleIfNotEmpty(viewHolder.day7, odds.day7)) {
                viewHolder.dayGroup.check(R.id.date7);
            }
            if (visbleIfNotEmpty(viewHolder.day1, odds.day1)) {
                viewHolder.dayGroup.check(R.id.date1);
            }
        }

        boolean visbleIfNotEmpty(View view, ArrayList<ResponseProduct.ProductOddsInfo> infos) {
            // A null list counts as empty.
            boolean empty = infos == null || infos.isEmpty();

            view.setVisibility(empty ? View.GONE : View.VISIBLE);

            return !empty;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for calls to setProgress as well as drags.
            prepareUpdateOddsInfo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    class DayCheckedListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
            // Cleared buttons report no button at all.
            if (radioButton != null && radioButton.isChecked()) {
                // Progress goes to 0 before the list and maximum change, so index 0 stays valid
                // whichever list is current.
                viewHolder.odds.setProgress(0);

                if (R.id.date1 == checkedId) {
                    curOddsInfo = curOdds.day1;
                    // One position per entry: five entries give positions 0 to 4.
                    viewHolder.odds.setMax(curOdds.day1.size() - 1);
                    viewHolder.selectedDate.setText(String.format("期限%s", "1天"));
                } else if (R.id.date7 == checkedId) {
                    curOddsInfo = curOdds.day7;
                    viewHolder.odds.setMax(curOdds.day7.size() - 1);
                    viewHolder.selectedDate.setText(String.format("期限%s", "7天"));
                } else if (R.id.date30 == checkedId) {
                    curOddsInfo = curOdds.day30;
                    viewHolder.odds.setMax(curOdds.day30.size() - 1);
                    viewHolder.selectedDate.setText(String.format("期限%s", "1月"));
                } else if (R.id.date90 == checkedId) {
                    curOddsInfo = curOdds.day90;
                    viewHolder.odds.setMax(curOdds.day90.size() - 1);
                    viewHolder.selectedDate.setText(String.format("期限%s", "3月"));
                }

                // Called directly because setProgress does not fire when the progress was already
                // 0.
                prepareUpdateOddsInfo(0);
            }

        }
    }
}
