/*
 * Resets a forgotten password: the user enters a phone number, requests a verification code and
 * types it in, then enters and confirms the new password and submits. The ViewHolder checks each
 * input locally and asks User to send the code request or the reset, passing along the activity's
 * own Otto bus. Replies come back as ResponseVerifyCode and ResponseUserInfo events to the
 * holder's @Subscribe methods. The next button flips the ViewSwitcher only after the phone and
 * code checks pass, and a successful reset closes the activity.
 */
package com.seldario.small;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.ResponseUserInfo;
import com.seldario.small.data.ResponseVerifyCode;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.regex.Pattern;

public class ForgetPassActivity extends SecureActivity {
    /**
     * A bus private to this screen; it is passed with each User request and, together with the
     * holder, to startManageBus.
     */
    private Bus bus = new Bus();
    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);
        initAppBar();
        // Built after setContentView because the holder's field initializers look up views in the
        // decor view, which must already hold the layout.
        viewHolder = new ViewHolder();
        startManageBus(bus, viewHolder);
    }

    /**
     * Field initializers run after the super constructor has stored the decor view, so each
     * get(...) call below already has a root to search.
     */
    private class ViewHolder extends BaseViewHolder implements TextView.OnEditorActionListener {
        private EditText phone = (EditText) get(R.id.input_phone);
        private EditText pass = (EditText) get(R.id.input_pass);
        private EditText passAgain = (EditText) get(R.id.input_pass_again);
        private EditText verify = (EditText) get(R.id.input_verify);
        private String textPhone;
        private String textPass;
        private String textVerify;
        private ViewSwitcher switcher;

        public ViewHolder() {
            super(getWindow().getDecorView());
            verify.setOnEditorActionListener(this);
            switcher = (ViewSwitcher) get(R.id.switcher);
            get(R.id.code_btn).setOnClickListener(this);
            get(R.id.commit).setOnClickListener(this);
            get(R.id.next).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.code_btn == id) {
                if (checkPhone()) {
                    // The button stays disabled until the reply arrives, so repeated taps don't
                    // send several code requests; withVerifyCode re-enables it only on failure.
                    v.setClickable(false);
                    User.resetPassVerifyCode(bus, phone.getText().toString(), pass.getText().toString());
                }
            } else if (R.id.commit == id) {
                attemptReset();
            } else if (R.id.next == id) {
                // Only the phone and the code are checked here; the passwords are checked at
                // commit.
                if (checkPhone() && checkCode()){
                    switcher.showNext();
                }
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            // Done on the code field's keyboard acts like tapping next.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                onClick(viewHolder.get(R.id.next));
                result = true;
            }
            return result;
        }

        private boolean checkPhone() {
            boolean result = false;
            textPhone = phone.getText().toString();
            // Needs exactly 11 digits starting with 1: "13800138000" passes, while "23800138000"
            // or a 10-digit number fails.
            if (Pattern.matches("1\\d{10}", textPhone)) {
                result = true;
            } else {
                phone.requestFocus();
                showToast(R.string.error_invalid_phone);
            }
            return result;
        }

        private boolean checkPass() {
            boolean result = false;
            textPass = pass.getText().toString();
            if (MatchUtils.matchPass(textPass)) {
                result = true;
            } else {
                pass.requestFocus();
                showToast(R.string.error_invalid_password);
            }
            return result;
        }

        private boolean checkPassAgain() {
            boolean result = false;
            String again = passAgain.getText().toString();
            // Compares with the current text of the first password field.
            if (again.equals(pass.getText().toString())) {
                result = true;
            } else {
                passAgain.requestFocus();
                showToast(R.string.error_incorrect_passagain);
            }
            return result;
        }

        private boolean checkCode() {
            boolean result = false;
            textVerify = verify.getText().toString();
            // Accepts 6 to 10 digits: "123456" passes, while "12345" and "12a456" fail.
            if (Pattern.matches("\\d{6,10}", textVerify)) {
                result = true;
            } else {
                if (!verify.hasFocus()) {
                    verify.requestFocus();
                }
                showToast("请输入有效的验证码");
            }
            return result;
        }

        private void attemptReset() {
            // Short-circuit order means only the first failing check shows its toast and takes
            // focus; when all pass, textPhone, textPass and textVerify hold the values just
            // validated, and the request uses those.
            if (checkPhone() && checkPass() && checkPassAgain() && checkCode()) {
                User.resetPass(bus, textPhone, textPass, textVerify);
            }
        }

        @Subscribe
        public void withVerifyCode(ResponseVerifyCode event) {
            // Ignores a reply that arrives while the activity is closing.
            if (!isFinishing()) {
                if (event.isSuccess()) {
                    TextView textView = (TextView) viewHolder.get(R.id.code_btn);
                    // On success the code button stays unclickable and is handed to TextCountDown
                    // with the format, the label text and event.data.next.
                    new TextCountDown(textView, "%ds", "获取验证码",
                            event.data.next).start();
                    ViewTouch.tap(viewHolder.verify);
                } else {
                    // Re-enabled so the user can ask for a code again.
                    viewHolder.get(R.id.code_btn).setClickable(true);
                    showToast("验证码获取失败:" + event.firstError());
                }
            }
        }

        @Subscribe
        public void withReset(ResponseUserInfo event) {
            if (event.isSuccess()) {
                showToast("修改成功");
                ForgetPassActivity.this.finish();
            } else {
                showToast("修改失败:" + event.firstError());
                // On failure the switcher toggles to its other child again, the same flip that
                // next performs.
                viewHolder.switcher.showNext();
            }
        }

    }

}
