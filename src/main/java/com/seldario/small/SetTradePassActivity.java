/*
 * Lets the user set or reset the payment password, guarded by a verification code. Tapping the
 * code button sends a request on this activity's own bus. A successful ResponseVerifyCode starts a
 * countdown on the button and enables both password fields. Tapping complete runs three checks in
 * order: code, password length, then that the two entries match. Only then does it submit code and
 * password. A successful ResponseTradePass returns RESULT_OK, finishes the activity and asks for a
 * fresh user summary.
 */
package com.seldario.small;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseTradePass;
import com.seldario.small.data.ResponseVerifyCode;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class SetTradePassActivity extends SecureActivity {

    private ViewHolder viewHolder;
    private Bus bus = new Bus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_trade_pass);
        // The "set" title is shown only when the summary and its tradeStatus both exist and report
        // no trade password. A missing summary or tradeStatus falls through to the "reset" title.
        if (User.userSummary != null && User.userSummary.tradeStatus != null &&
                !User.userSummary.tradeStatus.trade_password) {
            setTitle("设置支付密码");
        } else {
            setTitle("重置支付密码");
        }
        initAppBar();
        viewHolder = new ViewHolder(findViewById(R.id.content));
        // Both @Subscribe handlers below depend on responses posted to this bus, which is the one
        // passed to every DataRequester call on this screen.
        startManageBus(bus, this);
    }

    @Subscribe
    public void withCode(ResponseVerifyCode event) {
        // Responses can arrive after finish() has been called, so views are touched only while the
        // activity is not finishing.
        if (!isFinishing()) {
            if (event.isSuccess()) {
                // The countdown length comes from the server's event.data.next rather than a fixed
                // value.
                new TextCountDown(viewHolder.codeBtn,
                        "重新发送(%ds)", "重新发送", event.data.next).start();
                viewHolder.inputTradePassAgain.setEnabled(true);
                viewHolder.inputTradePass.setEnabled(true);
                ViewTouch.tap(viewHolder.inputCode);
            } else {
                showToast("验证码发送失败:" + event.firstError());
            }
        }
    }

    @Subscribe
    public void withResult(ResponseTradePass event) {
        if (!isFinishing()) {
            if (event.isSuccess()) {
                // The same check as in onCreate is repeated here, before the flag is flipped, to
                // pick the matching success message.
                if (User.userSummary != null && User.userSummary.tradeStatus != null &&
                        !User.userSummary.tradeStatus.trade_password) {
                    showToast("支付密码设置成功");
                    // Updating the cached summary means a screen opened before the refreshed
                    // summary arrives already sees a password as set.
                    User.userSummary.tradeStatus.trade_password = true;
                } else {
                    showToast("支付密码重置成功");
                }
                // The refresh request is fired after finish(), and its outcome is not awaited
                // here.
                setResult(RESULT_OK);
                finish();
                //重新拉去getuserSummary的结果
                DataRequester.getInstance().userSummary(bus);
            } else {
                showToast(event.firstError() + "");
            }
        }
    }

    private class ViewHolder extends BaseViewHolder {

        /**
         * Field initializers run after super(root) has stored the root, so get() can resolve these
         * views here.
         */
        private EditText inputCode = (EditText) get(R.id.input_code);
        private TextView stateText = (TextView) get(R.id.state_text);
        private EditText inputTradePass = (EditText) get(R.id.input_trade_pass);
        private EditText inputTradePassAgain = (EditText) get(R.id.input_trade_pass_again);
        private TextView codeBtn = (TextView) get(R.id.code_btn);

        public ViewHolder(View root) {
            super(root);
            codeBtn.setOnClickListener(this);
            get(R.id.complete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.code_btn == id) {
                DataRequester.getInstance().sendSetTradePass(bus);
            } else if (R.id.complete == id) {
                // Short-circuit order stops at the first failed check, so only one toast is shown
                // and only one field is focused.
                if (!checkCode() || !checkPass() || !checkPassAgain()) {
                    return;
                }
                DataRequester.getInstance().setTradePass(bus,
                        inputCode.getText().toString(),
                        inputTradePass.getText().toString()
                );
            }
        }

        private boolean checkCode() {
            boolean isOk = false;
            if (!MatchUtils.matchCode(inputCode.getText())) {
                showToast(R.string.input_verifycode);
                viewHolder.inputCode.requestFocus();
            } else {
                isOk = true;
            }
            return isOk;
        }

        private boolean checkPass() {
            boolean isOk = false;
            // Only a minimum of 6 characters is enforced. For example, "12345" is rejected, and
            // there is no upper bound here.
            if (inputTradePass.getText().length() < 6) {
                showToast(R.string.input_correctPayCode);
                viewHolder.inputTradePass.requestFocus();
            } else {
                isOk = true;
            }
            return isOk;
        }

        private boolean checkPassAgain() {
            boolean isOk = false;
            // The comparison is exact string equality of the two fields.
            if (!inputTradePass.getText().toString().equals(inputTradePassAgain.getText().toString())) {
                showToast(R.string.error_password_not_match);
                viewHolder.inputTradePassAgain.requestFocus();
            } else {
                isOk = true;
            }
            return isOk;
        }
    }
}
