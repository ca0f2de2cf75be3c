/*
 * Takes a recharge to the user's bound bank card in two server steps. The code button calls
 * rechargeFirst, and a successful reply stores a uuid and starts a 60-second countdown on the
 * button. The complete button validates the amount, the code and the trade password, then sends
 * rechargeConfirm with the stored uuid. Both replies arrive on the activity's own bus. On a
 * successful confirmation the cached balance is updated and a dialog is shown, and dismissing or
 * cancelling that dialog closes the activity.
 */
package com.seldario.small;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseAmountMoney;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.ResponseWithdrawFirst;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewPost;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class RechargeActivity extends SecureActivity implements PassFragment.OnPassInputListerer, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    /**
     * The bus DataRequester posts replies to. startManageBus pairs it with this activity.
     */
    private Bus bus = new Bus();
    private String uuid;
    /**
     * Non-null while a confirmation is pending; the complete button is ignored until the reply
     * clears it.
     */
    private ViewPost.DelayRunnable delayRunnable;

    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initAppBar();
        startManageBus(bus, this);

        // Expects User.bindedCard to hold card data already, since the ViewHolder reads it
        // straight away.
        viewHolder = new ViewHolder(findViewById(R.id.content));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_recharge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.recharge_explain) {
            WebIntent.startCZSM(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void withCode(ResponseWithdrawFirst event) {
        // Replies can arrive after the activity has begun closing; they are dropped.
        if (isFinishing()) {
            return;
        }

        // Stops the spinner that the code button started, whatever the outcome.
        viewHolder.refreshLayout.setRefreshing(false);

        if (event.isSuccess()) {
            // This uuid is the one rechargeConfirm sends; a later successful code request replaces
            // it.
            uuid = event.data.uuid;
            ViewTouch.tap(viewHolder.inputCode);
            // Counts the button down from 60 seconds and then shows the get-code label again.
            new TextCountDown(viewHolder.getCodeBtn, "%ds", "获取验证码", 60).start();
        } else {
            showToast(event.firstError());
        }
    }

    @Subscribe
    public void withRechargeResult(ResponseAmountMoney event) {
        if (isFinishing()) {
            return;
        }

        // Stops the delayed refresh indicator and clears the field, so the complete button can
        // send again after a failure.
        delayRunnable.cancle();
        delayRunnable = null;
        viewHolder.refreshLayout.setRefreshing(false);
        if (event.isSuccess() && event.data != null) {
            // Updates the cached balance only if a summary has been loaded.
            if (User.userSummary != null) {
                User.userSummary.amountMoney = event.data;
            }

            // The dialog's dismiss and cancel listeners are this activity, so closing it in either
            // way finishes the screen.
            new AlertDialog.Builder(this)
                    .setMessage("充值成功")
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(this)
                    .setOnCancelListener(this)
                    .show();

            // Closes a password dialog if one is showing under its tag.
            PassFragment fragment = (PassFragment) getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG);
            if (fragment != null) {
                fragment.dismiss();
            }
        } else {
            showToast(event.firstError());
        }
    }

    @Override
    public void onInputFinish(String psw) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Binds the form views, shows the bound card, and handles both buttons.
     */
    private class ViewHolder extends BaseViewHolder {

        ImageView cardImage;
        TextView cardNumber;
        EditText inputMoney;
        EditText inputCode;
        EditText inputPass;
        TextView getCodeBtn;
        View completeBtn;
        SwipeRefreshLayout refreshLayout;

        TextView bankName;

        boolean resend = false;

        public ViewHolder(View view) {
            super(view);

            cardImage = get(R.id.card_image);
            cardNumber = get(R.id.card_number);
            inputMoney = get(R.id.input_money);
            inputCode = get(R.id.input_code);
            inputPass = get(R.id.input_pass);
            completeBtn = get(R.id.complete);
            getCodeBtn = get(R.id.code_btn);
            refreshLayout = get(R.id.swipe_refresh);
            bankName = get(R.id.bank_name);

            getCodeBtn.setOnClickListener(this);
            completeBtn.setOnClickListener(this);

            // Card image, number and bank name all come from the bound card held on User.
            ResponsePnrInfo.PnrInfo card = User.bindedCard.data;
            cardImage.setImageResource(CardState.getImage(card.bank));
            cardNumber.setText(card.card_no);
            bankName.setText(card.bank);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.code_btn == id) {
                // The refresh indicator doubles as an in-flight flag, so taps during a pending
                // code request are ignored.
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                    DataRequester.getInstance().rechargeFirst(bus);
                }
            } else if (R.id.complete == id) {
                // Checks run in order, and the first failure shows its prompt and stops.
                // checkMoney may rewrite the amount field before the later checks run.
                if (!checkMoney()) {
                    return;
                }

                if (!checkCode()) {
                    return;
                }

                if (!checkPass()) {
                    return;
                }

                // Sends only when no confirmation is pending. Code, amount and password are read
                // at send time, and the amount has already been normalised by checkMoney.
                if (delayRunnable == null) {
                    delayRunnable = ViewPost.postDelayRefresh(refreshLayout);
                    DataRequester.getInstance().rechargeConfirm(bus,
                            uuid,
                            viewHolder.inputCode.getText().toString(),
                            inputMoney.getText().toString(),
                            inputPass.getText().toString());
                }
            }
        }

        private boolean checkMoney() {
            // Empty input gets a separate prompt from invalid input.
            String textMoney = inputMoney.getText().toString();
            if (!TextUtils.isEmpty(textMoney)) {
                // Rejects input made only of zeros and dots, such as "0", "0.00" or "..", and input
                // that rounds to zero, such as "0.004". Other input is rewritten to two decimals
                // rounding half up: "12.345" becomes "12.35" and "5" becomes "5.00". The rewritten
                // text is the amount sent.
                if (!Pattern.matches("^[0\\.]+$", textMoney)
                        && new BigDecimal(textMoney).setScale(2, RoundingMode.HALF_UP).signum() > 0) {
                    // Runs only after the checks above pass.
                    DecimalFormat dcmFmt = new DecimalFormat("0.00");
                    dcmFmt.setRoundingMode(RoundingMode.HALF_UP);
                    // Writing the normalised text back makes the field show exactly the amount
                    // that is sent.
                    inputMoney.setText(dcmFmt.format(new BigDecimal(textMoney)));
                    return true;
                } else {
                    // Focus returns to the amount field so the user can correct it.
                    showToast("请输入正确的充值金额");
                    inputMoney.requestFocus();
                }
            } else {
                showToast("请输入充值金额");
                inputMoney.requestFocus();
            }
            return false;
        }

        private boolean checkCode() {
            // Format checking is left to MatchUtils.matchCode.
            String code = inputCode.getText().toString();
            if (MatchUtils.matchCode(code)) {
                return true;
            }
            showToast(R.string.prompt_input_correct_code);
            inputCode.requestFocus();
            return false;
        }

        private boolean checkPass() {
            // Unlike the other checks, this one does not move focus.
            Editable editable = inputPass.getText();
            // An empty password and a password with the wrong format get different prompts. The
            // format check uses the same matcher as the verification code.
            if (editable.length() == 0) {
                showToast(getString(R.string.prompt_input_trade_pass));
            } else if (!MatchUtils.matchCode(editable)) {
                showToast(getString(R.string.prompt_input_correct_trade_pass));
            } else {
                return true;
            }
            return false;
        }
    }
}
