/*
 * Lets the user enter an amount to buy for one product's odds and submits the purchase. The odds
 * and product arrive as JSON in the host activity's intent and fill a read-only summary. Each
 * resume fetches the buy limits and the user's balance. A valid amount opens PassFragment for a
 * password, and its callback sends the buy request. Every response comes back through the
 * fragment's own Otto bus: success opens the order detail and finishes the activity, and failure
 * resets the password dialog with the server's error.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldario.base.BaseFragment;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseBuy;
import com.seldario.small.data.ResponseProduct;
import com.seldario.small.data.ResponseProductLimit;
import com.seldario.small.data.ResponseUserSummary;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class OptionDetailInputFragment extends BaseFragment implements View.OnClickListener, PassFragment.OnPassInputListerer {
    /**
     * PassFragment is created with this tag and later looks the fragment up by it to deliver the
     * entered password, so the fragment has to be added under this tag.
     */
    public static String FRAGMENT_TAG = OptionDetailInputFragment.class.getSimpleName();

    private Bus bus = new Bus();
    private ResponseProduct.ProductOddsInfo oddsInfo;
    private ResponseProduct.ProductInfo productInfo;
    /**
     * Stays null until the first successful withProductLimit; while null, checkMoney skips the min
     * and max checks.
     */
    private ResponseProductLimit limit;


    private EditText inputMoney;
    private TextView dayLimit;
    private TextView amount;
    private TextView productLimit;

    private TextView selectedDate;
    private TextView selectedOdds;
    private TextView selectedProduct;
    private TextView forecastDate;
    private TextView forecastResult;
    private TextView profitEndDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are JSON strings; if either is missing or empty, oddsInfo and productInfo
        // stay null and the bus is not registered.
        String info = getActivity().getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_OPTION_INFO);
        String product = getActivity().getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_PRODUCT_INFO);
        if (!TextUtils.isEmpty(info) && !TextUtils.isEmpty(product)) {
            oddsInfo = new Gson().fromJson(info, ResponseProduct.ProductOddsInfo.class);
            productInfo = new Gson().fromJson(product, ResponseProduct.ProductInfo.class);
            bus.register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_option_detail_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inputMoney = (EditText) get(R.id.input_money);
        dayLimit = (TextView) get(R.id.day_limit);
        productLimit = (TextView) get(R.id.product_limit);
        amount = (TextView) get(R.id.amount);

        selectedDate = (TextView) get(R.id.select_date);
        selectedOdds = (TextView) get(R.id.select_odds);
        selectedProduct = (TextView) get(R.id.select_product);
        forecastDate = (TextView) get(R.id.forecast_date);
        forecastResult = (TextView) get(R.id.forecast_result);
        profitEndDate = (TextView) get(R.id.profit_end_date);


        get(R.id.complete).setOnClickListener(this);
        initState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Limits and balance are requested again on every resume, so the hint and the balance line
        // show fresh values each time the screen returns.
        DataRequester.getInstance().productLimit(bus, oddsInfo.id);
        DataRequester.getInstance().userSummary(bus);
    }

    private void initState() {
        selectedProduct.setText(productInfo.name);
        selectedOdds.setText(String.format("%d倍收益", oddsInfo.oddsRatio));
        selectedDate.setText(String.format(getActivity().getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_OPTION_DAYS)));
        // substring(0, 10) keeps the first ten characters of each observation timestamp, which is
        // the date part when it starts with a yyyy-MM-dd date.
        forecastDate.setText(String.format("%s日收盘点数与%s日收盘点数相比",
                oddsInfo.obsEnd.substring(0, 10), oddsInfo.obsStart.substring(0, 10)));
        forecastResult.setText(getActivity().getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_FORECAST_RESULT));
        profitEndDate.setText(String.format("请于%s日查看收益结果", oddsInfo.obsEnd.substring(0, 10)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.complete == id) {
            // The password dialog opens only when checkMoney passes, and addToBackStack lets Back
            // pop it.
            if (checkMoney())
                PassFragment.from(FRAGMENT_TAG).show(getFragmentManager().beginTransaction().addToBackStack(null));
        }
    }

    @Subscribe
    public void withProductLimit(ResponseProductLimit limit) {
        // Responses may arrive after the view is gone or while the activity is closing, so nothing
        // is touched then.
        if (getView() != null && !getActivity().isFinishing()) {
            if (limit.isSuccess()) {
                this.limit = limit;
                // sysmax is the per-person daily cap shown in the amount label and the day-limit
                // line, while max is what this user may still buy today.
                productLimit.setText(String.format("投入金额:(10-%d)", this.limit.data.sysmax));
                inputMoney.setHint(String.format("今日还可购买%d元", this.limit.data.max));
                // Limits the typed length to the digit count of max. For example, max 5000 allows
                // four digits, so 9999 can still be typed and checkMoney rejects it.
                inputMoney.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(this.limit.data.max).length())});
                dayLimit.setText(String.format("每人每日最多可购买%d元", this.limit.data.sysmax));
            } else {
                showToast("购买信息获取失败");
            }
        }
    }

    @Subscribe
    public void withAmountMoney(ResponseUserSummary summary) {
        if (getView() != null && !getActivity().isFinishing() && summary.isSuccess() && summary.data != null && summary.data.amountMoney != null) {
            // The balance is shown with two decimals, for example 12.5 becomes 12.50.
            amount.setText("账户余额:" + String.format("%1.2f", summary.data.amountMoney.credit));
        }
    }

    @Subscribe
    public void withResponse(ResponseBuy responseBuy) {
        if (getView() != null && !getActivity().isFinishing()) {
            if (responseBuy.isSuccess()) {
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                // The order id travels as the intent's data string, and OrderDetailActivity reads
                // it back with getDataString to request the order.
                intent.setData(Uri.parse(responseBuy.data.orderid));
                intent.putExtra(OptionDetailInputActivity.EXTRA_OPTION_DAYS, getActivity().getIntent().getStringExtra(OptionDetailInputActivity.EXTRA_OPTION_DAYS));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Reports success to whoever started this activity before it closes.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                // On failure the password dialog stays open; clearPass empties its digits and
                // shows the first server error so the user can retry.
                PassFragment passFragment = (PassFragment) getFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG);
                if (passFragment != null)
                    passFragment.clearPass(responseBuy.firstError());
            }
        }
    }

    /**
     * Returns true only when the amount is non-empty, parses as an int, is covered by the stored
     * balance and lies within the loaded limits.
     */
    private boolean checkMoney() {
        Editable money = inputMoney.getText();
        boolean success = false;
        if (TextUtils.isEmpty(money)) {
            showToast(R.string.moneyNotInput);
        } else {
            final int buyAmount;
            try {
                buyAmount = Integer.parseInt(money.toString());
            } catch (NumberFormatException e) {
                // Without a loaded limit nothing caps the digits, and no int holds such an amount.
                showToast("多于最大购买金额");
                return false;
            }
            // Balance comes from the static User.userSummary, not from the amount view, and credit
            // is truncated to int. For example, credit 99.80 and an amount of 100 opens
            // CreditLowFragment with a shortfall of 1. This check runs before min and max, so a
            // low balance takes priority.
            if (User.userSummary != null && buyAmount > (int) User.userSummary.amountMoney.credit) {
                Bundle bundle = new Bundle();
                bundle.putInt(CreditLowFragment.ARG_BALANCE, buyAmount - (int) User.userSummary.amountMoney.credit);
                CreditLowFragment dialog = new CreditLowFragment();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "CREDIT_LOW");
            } else if (limit != null && buyAmount < limit.data.min) {
                showToast("少于最小购买金额");
            } else if (limit != null && buyAmount > limit.data.max) {
                showToast("多于最大购买金额");
            } else {
                success = true;
            }
            // Writes the parsed value back whatever the outcome, which drops leading zeros ("0050"
            // becomes "50"), and puts the cursor at the end.
            String s = String.valueOf(buyAmount);
            inputMoney.setText(s);
            inputMoney.setSelection(s.length());
        }

        return success;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public void onInputFinish(String psw) {
        String money = inputMoney.getText().toString();
        DataRequester.getInstance().buy(bus, oddsInfo.id, oddsInfo.etag, money, psw);
    }
}
