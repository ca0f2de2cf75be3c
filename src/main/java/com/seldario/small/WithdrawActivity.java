/*
 * Runs a withdrawal screen: it shows the bound card, loads the withdrawable balance, prices the
 * fee while the user types an amount, and submits the amount with a trade password. Requests go
 * out through DataRequester or User with this activity's own Otto Bus, and each response type
 * comes back to its @Subscribe method, which checks isFinishing before touching views. The
 * ViewHolder is built before the balance request, so withAmountMoney always finds its views. A
 * successful withdrawal shows an arrival-date dialog, and closing that dialog in any way finishes
 * the activity.
 */
package com.seldario.small;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseAmountMoney;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.ResponseWithdrawFee;
import com.seldario.small.data.ResponseWithdrawFirst;
import com.seldario.small.data.ResponseWithdrawResult;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Implements PassFragment's listener to get the password typed in that dialog, and both dialog
 * listeners so the result dialog can close the screen.
 */
public class WithdrawActivity extends SecureActivity implements PassFragment.OnPassInputListerer, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * Holds the last successful balance payload; it stays null until withAmountMoney succeeds, and
     * until then the withdraw-all button does nothing.
     */
    private ResponseAmountMoney.AmountMoney amountMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        initAppBar();
        // The holder reads User.bindedCard.data in its constructor, so a bound card must already
        // be loaded when this screen opens.
        viewHolder = new ViewHolder(findViewById(R.id.content));
        startManageBus(bus, this);
        // Asks for the balance; the answer arrives as a ResponseAmountMoney in withAmountMoney.
        User.amountMoney(bus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_withdraw, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        //noinspection SimplifiableIfStatement
        if (R.id.withdraw_explain == id) {
            WebIntent.startTXSM(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Binds the form views and handles both button clicks and edits to the amount field, reading
     * and writing the activity's fields directly.
     */
    private class ViewHolder extends BaseViewHolder implements TextWatcher {
        /**
         * Field initializers run after the BaseViewHolder constructor, so get can already resolve
         * views here, just like the assignments in the constructor.
         */
        ImageView cardImage = (ImageView) get(R.id.card_image);
        TextView cardNumber = (TextView) get(R.id.card_number);
        EditText inputMoney;
        EditText inputPass;
        View completeBtn;
        TextView avaliableMoney;
        View withAllBtn;
        SwipeRefreshLayout refreshLayout;
        TextView bankName;
        TextView withdrawFee;
        TextView withdrawDate;

        public ViewHolder(View decorView) {
            super(decorView);
            inputMoney = (EditText) get(R.id.input_money);
            inputPass = (EditText) get(R.id.input_pass);
            completeBtn = get(R.id.complete);
            avaliableMoney = (TextView) get(R.id.avaliable_money);
            withAllBtn = get(R.id.with_all);
            refreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
            bankName = (TextView) get(R.id.bank_name);
            withdrawFee = (TextView) get(R.id.withdraw_fee);
            withdrawDate = (TextView) get(R.id.withdraw_date);

            inputMoney.addTextChangedListener(this);
            // Both buttons share onClick, which tells them apart by view id.
            completeBtn.setOnClickListener(this);
            withAllBtn.setOnClickListener(this);

            ResponsePnrInfo.PnrInfo info = User.bindedCard.data;

            cardImage.setImageResource(CardState.getImage(info.bank));
            cardNumber.setText(info.card_no);
            bankName.setText(info.bank);

            // The runnable reads haveResult only when it runs, so if the balance has already
            // arrived the spinner is not turned on.
            ViewPost.postOnAnimation(refreshLayout, new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(!haveResult);
                }
            });
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (R.id.complete == id) {
                // The checks run in order: checkPass runs only if the amount passes, and
                // checkMoney may rewrite the amount text first. The null check on delayRunnable
                // blocks a second submission until withResult clears it.
                if (checkMoney() && checkPass() && delayRunnable == null) {
                    // Keeps the handle of the delayed refresh indicator so withResult can cancel
                    // it.
                    delayRunnable = ViewPost.postDelayRefresh(refreshLayout);
                    // Sends the amount text that checkMoney has just rewritten, together with the
                    // raw password.
                    DataRequester.getInstance().withdrawConfirm(bus, inputMoney.getText().toString(), inputPass.getText().toString());
                }
            } else if (R.id.with_all == id) {
                if (amountMoney != null) {
                    // The cast drops the fraction, so a credit of 1234.56 fills in "1234". The new
                    // text fires afterTextChanged, which schedules a fee lookup for that amount.
                    String text = String.valueOf((int) amountMoney.credit);
                    inputMoney.setText(text);
                    inputMoney.setSelection(text.length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputMoney.getWindowToken(), 0);
                }
            }
        }

        /**
         * Returns true only for non-empty text that is not made up solely of zeros and dots. For
         * example, "0", "0.00" and "." are rejected with a toast, and focus goes back to the
         * field.
         */
        private boolean checkMoney() {
            boolean result = false;
            String textMoney = inputMoney.getText().toString();
            if (!TextUtils.isEmpty(textMoney)) {
                if (!Pattern.matches("^[0\\.]+$", textMoney)) {
                    result = true;
                    // Rewrites the field in plain number form, e.g. "007" becomes "7" and "12.50"
                    // becomes "12.5". This setText also fires afterTextChanged, which schedules a
                    // new fee lookup.
                    inputMoney.setText(new BigDecimal(textMoney).stripTrailingZeros().toPlainString());
                } else {
                    inputMoney.requestFocus();
                    showToast("请输入正确的提现金额");
                }
            } else {
                inputMoney.requestFocus();
                showToast("请输入提现金额");
            }
            return result;
        }

        /**
         * An empty password gets one prompt, and any other text must pass MatchUtils.matchCode.
         * Only then is true returned.
         */
        private boolean checkPass() {
            boolean result = false;
            Editable passText = inputPass.getText();
            if (passText.length() == 0) {
                showToast(getString(R.string.prompt_input_trade_pass));
            } else if (!MatchUtils.matchCode(passText)) {
                showToast(getString(R.string.prompt_input_correct_trade_pass));
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Debounces the fee lookup: each edit drops the pending FeeRunnable and cancels the fee
         * request in flight, then schedules a new one 1000 ms later, so only the amount left after
         * a pause in typing is priced.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(feeRunnable != null) {
                inputMoney.removeCallbacks(feeRunnable);
            }
            if(request != null) {
                request.cancel();
            }
            // Uses the same zero-and-dot rule as checkMoney. Empty or all-zero input only clears
            // the fee text.
            if(s.length() > 0 && !Pattern.matches("^[0\\.]+$", s)) {
                // The amount is formatted with IApplication.requestFormat now, so the runnable
                // sends a fixed string.
                feeRunnable = new FeeRunnable(IApplication.requestFormat.format(new BigDecimal(s.toString())));
                inputMoney.postDelayed(feeRunnable, 1000);
            } else {
                withdrawFee.setText("");
            }
        }
    }

    @Subscribe
    public void withFee(ResponseWithdrawFee result) {
        // A failed response leaves the previous fee text as it was.
        if (!isFinishing() && result.isSuccess()) {
            // A positive freeCount shows how many fee-free withdrawals remain this month;
            // otherwise the fee for this withdrawal is shown, formatted with
            // IApplication.numberFormat.
            if (result.data.freeCount > 0) {
                viewHolder.withdrawFee.setText(String.format("当月还可免手续费提现%d次", result.data.freeCount));
            } else {
                viewHolder.withdrawFee.setText(String.format("本次提现手续费%s元", IApplication.numberFormat.format(result.data.fee)));
            }
        }
    }

    private WithdrawActivity.ViewHolder viewHolder;
    /**
     * Non-null from the moment a confirm request is sent until withResult handles the answer.
     */
    private ViewPost.DelayRunnable delayRunnable;
    /**
     * Set by withCode and sent back with the password in onInputFinish.
     */
    private String uuid;
    private Bus bus = new Bus();
    /**
     * The latest scheduled fee task; afterTextChanged removes it before scheduling another.
     */
    private FeeRunnable feeRunnable;
    /**
     * The latest fee request, kept so the next edit can cancel it.
     */
    private DataRequester.DataRequest request;
    /**
     * Becomes true once any balance response arrives, whether or not it succeeded, and stays true.
     */
    private boolean haveResult = false;

    @Subscribe
    public void withAmountMoney(ResponseAmountMoney result) {
        if (!isFinishing()) {
            // The spinner stops and haveResult is set even on failure, so the delayed runnable in
            // the holder won't turn the spinner back on.
            viewHolder.refreshLayout.setRefreshing(false);
            haveResult = true;
            if (result.isSuccess()) {
                amountMoney = result.data;
                viewHolder.avaliableMoney.setText(String.format("可提现金额%1.2f元", result.data.credit));
                // Limits the field to the digits of the whole part plus 3, room for a dot and two
                // decimals. With a credit of 1234.56 the whole part is "1234", so the limit is 7
                // characters, enough for "1234.56".
                viewHolder.inputMoney.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf((int) result.data.credit).length() + 3)});
            }
        }
    }

    /**
     * Carries one formatted amount; run stores the request it starts so the next edit can cancel
     * it, and it does nothing once the activity is finishing.
     */
    public class FeeRunnable implements Runnable {
        String money;
        public FeeRunnable(String money) {
            this.money = money;
        }

        @Override
        public void run() {
            if(!isFinishing()) {
                request = DataRequester.getInstance().withdrawFee(bus, money);
            }
        }
    }

    @Subscribe
    public void withCode(ResponseWithdrawFirst result) {
        if (!isFinishing()) {
            viewHolder.refreshLayout.setRefreshing(false);
            if (result.isSuccess()) {
                uuid = result.data.uuid;
                // Opens the password dialog in a transaction added to the back stack; the entered
                // password returns through onInputFinish.
                PassFragment.from(null).show(getSupportFragmentManager().beginTransaction().addToBackStack(null));
            } else {
                showToast(result.firstError());
            }
        }
    }

    @Override
    public void onInputFinish(String pass) {
        // Pairs the stored uuid with the entered password; the answer comes back in withResult.
        DataRequester.getInstance().withdrawConfirm(bus, uuid, pass);
    }

    @Subscribe
    public void withResult(ResponseWithdrawResult result) {
        if (!isFinishing()) {
            // Stops the delayed indicator and clears the guard, so the complete button can submit
            // again after a failure.
            delayRunnable.cancle();
            delayRunnable = null;
            viewHolder.refreshLayout.setRefreshing(false);
            if (result.isSuccess()) {
                // Closes the password dialog if it is still showing, before the result dialog
                // opens.
                PassFragment dialogFragment = (PassFragment) getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG);
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
                // The date shown is today plus one day, so run on the 31st of a month it rolls
                // over to the 1st of the next month.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日(明天)24点前");
                new AlertDialog.Builder(this).setTitle("已发起提现申请")
                        .setMessage("预计到账时间:\n" + simpleDateFormat.format(calendar.getTime()))
                        .setPositiveButton(android.R.string.ok, null).setOnDismissListener(this).setOnCancelListener(this).show();
            } else {
                showToast(result.firstError());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both the dismiss and cancel paths finish the activity, so OK, back or a touch outside
        // the dialog all leave the screen.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
