/*
 * Shows one trade's details. show() puts the item as JSON into the intent's data URI; onCreate
 * parses it back, renders it at once, then asks for fresh details on a per-activity bus. withData
 * swaps in the first returned order and renders again, so the inner holder reads the outer data
 * field and runs at least once and possibly twice. Rendering formats the amount, forecast range,
 * real price change and term, then picks a result layout from the status code.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseTradeList;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.NumberFormat;

public class TradeDetailActivity extends SecureActivity implements View.OnClickListener {

    private ViewHolder viewHolder;
    private Bus bus = new Bus();
    private ResponseTradeList.TradeListItem data;

    public static void show(Activity activity, ResponseTradeList.TradeListItem item) {
        Intent intent = new Intent(activity, TradeDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The item travels as JSON text in the data URI and onCreate reads it back with
        // getDataString, so both ends must use the same TradeListItem class.
        intent.setData(Uri.parse(new Gson().toJson(item)));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_detail);
        initAppBar();
        findViewById(R.id.close).setOnClickListener(this);
        data = new Gson().fromJson(getIntent().getDataString(), ResponseTradeList.TradeListItem.class);
        // Gson returns null for a missing data string, so a launch without an item closes at once,
        // before the bus or holder is set up.
        if (data == null) {
            finish();
        } else {
            startManageBus(bus, this);
            // The holder's constructor renders the item from the intent right away, before the
            // request below answers.
            viewHolder = new ViewHolder(findViewById(R.id.content));
            DataRequester.getInstance().tradeDetail(bus, data.id);
        }
    }

    @Subscribe
    public void withData(ResponseTradeList event) {
        if (!isFinishing()) {
            // A failed or empty response leaves the intent's item on screen; the finishing check
            // drops responses that arrive while the screen is closing.
            if (event.isSuccess() && !event.data.orders.isEmpty()) {
                data = event.data.orders.get(0);
                viewHolder.update();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.close == id) {
            finish();
        }
    }

    private class ViewHolder extends BaseViewHolder {

        private String[] tradeState = {
                "已下单",
                "已成交",
                "部分成交",
                "已取消",
                "已出结果，猜对",
                "已出结果，猜错"
        };
        private TextView productName;
        private TextView outMoney;
        private TextView odds;
        private TextView selectDate;
        private TextView forecastResult;
        private TextView realResult;
        private TextView startPrice;
        private TextView endPrice;
        private TextView tradeDate;
        private TextView profitDate;
        private TextView profit;
        private TextView profitText;
        private ImageView forecastImg;
        private View realContainer;
        private TextView profitDateText;

        public ViewHolder(View view) {
            super(view);

            productName = (TextView) get(R.id.product_name);
            outMoney = (TextView) get(R.id.out_money);
            odds = (TextView) get(R.id.odds);
            selectDate = (TextView) get(R.id.select_date);
            forecastResult = (TextView) get(R.id.forecast_result);
            realResult = (TextView) get(R.id.real_result);
            startPrice = (TextView) get(R.id.start_price);
            endPrice = (TextView) get(R.id.end_price);
            tradeDate = (TextView) get(R.id.trade_date);
            profitDate = (TextView) get(R.id.profit_end_date);
            profit = (TextView) get(R.id.profit);
            profitText = (TextView) get(R.id.profit_text);
            forecastImg = (ImageView) get(R.id.forecast_img);
            realContainer = get(R.id.real_container);
            profitDateText = (TextView) get(R.id.profit_end_date_text);

            update();
        }

        void update() {
            NumberFormat numberFormat = IApplication.numberFormat;
            productName.setText(data.pname);
            outMoney.setText("投入" + numberFormat.format(data.confirmed) + "元");
            odds.setText(String.format("%s倍收益", data.oddsRatio));
            // %1$s is the lower strike and %2$s the upper. range uses both (lower 1 and upper 2
            // give 1%-2%), put uses only the upper, call only the lower, and an unknown type
            // leaves the text empty.
            String formater = "";
            if ("range".equals(data.optionType)) {
                formater = "%1$s%%-%2$s%%";
            } else if ("put".equals(data.optionType)) {
                formater = "下跌%2$s%%";
            } else if ("call".equals(data.optionType)) {
                formater = "上涨%1$s%%";
            }
            forecastResult.setText(String.format(formater, numberFormat.format(data.strikeLower), numberFormat.format(data.strikeUpper)));
            // Percent change from start to final price: start 100 and final 103 give 3.0 with the
            // rise format, final 98 gives -2.0 shown as 2 with the fall format, and zero also
            // takes the fall format.
            float real = (data.finalPrice - data.startPrice) * 100.0F / data.startPrice;
            String s = real > 0 ? "上涨%s%%" : "下跌%s%%";
            realResult.setText(String.format(s, numberFormat.format(Math.abs(real))));
            startPrice.setText(numberFormat.format(data.startPrice));
            endPrice.setText(numberFormat.format(data.finalPrice));
            String term = data.days + "天";
            // Terms over seven days show the month label: 7 stays 7 days, 30 shows the month.
            if (data.days > 7) {
                term = "1个月";
            }
            selectDate.setText("期限" + term);
            tradeDate.setText(data.created);
            // Keeps the first 19 characters of obsEnd; a shorter string makes substring throw
            // StringIndexOutOfBoundsException.
            profitDate.setText(data.obsEnd.substring(0, 19));
            updateProfit();
        }

        private void updateProfit() {
            // Because update can run twice, each branch sets visibility itself, and this line
            // undoes a GONE left by an earlier pending render.
            realContainer.setVisibility(View.VISIBLE);
            if (data.status == 3) {
                // An opaque red fill marks the cancelled trade, and the amount is blanked.
                forecastImg.setImageDrawable(new ColorDrawable(0xffff0000));
                profit.setText("");
                profitText.setText("交易已取消");
                profitText.setVisibility(View.VISIBLE);
            } else if (data.status == 4) {
                profit.setText(IApplication.numberFormat.format(data.win));
                profitText.setText("收益");
                profit.setVisibility(View.VISIBLE);
                profitText.setVisibility(View.VISIBLE);
                forecastImg.setImageResource(R.drawable.detailsbg2);

                // Statuses 4 and 5 bring back the end date that the last branch hides.
                profitDate.setVisibility(View.VISIBLE);
                profitDateText.setVisibility(View.VISIBLE);
            } else if (data.status == 5) {
                forecastImg.setImageResource(R.drawable.detailsbg1);

                profit.setVisibility(View.VISIBLE);
                profit.setText("无收益");
                profitText.setText("");

                profitDate.setVisibility(View.VISIBLE);
                profitDateText.setVisibility(View.VISIBLE);
            } else {
                // Any other status counts as not yet settled: the result row, amount and end date
                // are hidden, and the text shows obsEnd followed by a line about when the result
                // can be checked.
                realContainer.setVisibility(View.GONE);
                forecastImg.setImageResource(R.color.tab_gray_indicator);
                profitText.setText(data.obsEnd + "\n可查看收益结果");

                profitDate.setVisibility(View.GONE);
                profitDateText.setVisibility(View.GONE);
                profit.setVisibility(View.GONE);
            }
        }
    }
}
