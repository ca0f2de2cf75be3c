/*
 * Runs the sign-up form. A nested view holder wires up the phone, password, repeat-password and
 * code fields, checks them in a fixed order, and sends requests through User on the activity's
 * bus. Responses come back as bus events to the holder's @Subscribe methods. Those methods either
 * start a countdown on the code button or move on to sign-in. The check methods fill the text
 * fields that attamptSignUp sends, so the checks must run before User.signUp.
 */
package com.seldario.small;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldario.base.BaseActivity;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.ResponseUserInfo;
import com.seldario.small.data.ResponseVerifyCode;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.regex.Pattern;

public class SignupActivity extends BaseActivity {

    private ViewHolder viewHolder;
    private Bus bus = new Bus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);
        initAppBar();
        viewHolder = new ViewHolder();
        // The holder must exist before this call because it carries the @Subscribe methods, not
        // the activity.
        startManageBus(bus, viewHolder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_signup == item.getItemId()) {
            viewHolder.attamptSignUp();
        }
        // Returns true for every item, so any menu selection counts as handled, not only the
        // sign-up action.
        return true;
    }

    private class ViewHolder extends BaseViewHolder implements TextView.OnEditorActionListener {

        private EditText phone;
        private EditText pass;
        private EditText passAgain;
        private EditText verify;
        private SwipeRefreshLayout swipeRefreshLayout;
        private ImageButton visiblePass;

        /**
         * Set as a side effect of the check methods, so the values attamptSignUp sends are exactly
         * the text that was validated.
         */
        private String textPhone;
        private String textPass;
        private String textVerify;

        public ViewHolder() {
            super(getWindow().getDecorView());
            phone = (EditText) get(R.id.input_phone);
            pass = (EditText) get(R.id.input_pass);
            passAgain = (EditText) get(R.id.input_pass_again);
            verify = (EditText) get(R.id.input_verify);
            verify.setOnEditorActionListener(this);

            get(R.id.code_btn).setOnClickListener(this);
            swipeRefreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
            get(R.id.complete).setOnClickListener(this);
            get(R.id.protocol).setOnClickListener(this);
            visiblePass = (ImageButton) get(R.id.visible_pass);
            visiblePass.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.complete == id) {
                attamptSignUp();
            } else if (R.id.code_btn == id) {
                if (checkPhone()) {
                    // Made unclickable before the request so repeated taps send no duplicate
                    // requests; withVerifyCode restores it on failure, and the countdown restores
                    // it on success.
                    v.setClickable(false);
                    User.verifyCode(bus, phone.getText().toString(), pass.getText().toString());
                }
            } else if (R.id.visible_pass == id) {
                // The visible-password variation is 0x90 and the password variation is 0x80. A
                // password field gives 0x80 & 0x90 = 0x80, so it switches to visible, and a
                // visible field gives 0x90, so it switches back.
                if ((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) !=
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    visiblePass.setImageResource(R.drawable.visible);
                } else {
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    visiblePass.setImageResource(R.drawable.invisible);
                }
            } else if (R.id.protocol == id) {
                WebIntent.startZCXY(SignupActivity.this);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done on the code field, the last input, submits the form; other actions return false
            // and fall through to default handling.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                attamptSignUp();
                return true;
            }
            return false;
        }

        private boolean checkPhone() {
            textPhone = phone.getText().toString();
            // Pattern.matches needs the whole string to match, which means eleven digits starting
            // with 1: 13800000000 passes, while 1380000000 (ten digits) and +8613800000000 fail.
            if (Pattern.matches("1\\d{10}", textPhone)) {
                return true;
            } else {
                phone.requestFocus();
                showToast(R.string.error_invalid_phone);
            }
            return false;
        }

        private boolean checkPass() {
            textPass = pass.getText().toString();
            // Eight to thirty ASCII letters or digits: abc12345 passes, abc 1234 fails on the
            // space, and a 31-character string fails on length.
            if (Pattern.matches("[a-zA-Z0-9]{8,30}", textPass)) {
                return true;
            } else {
                pass.requestFocus();
                showToast(R.string.error_invalid_password);
            }
            return false;
        }

        private boolean checkPassAgain() {
            String again = passAgain.getText().toString();
            // Compares against the live password field, not textPass.
            if (again.equals(pass.getText().toString())) {
                return true;
            } else {
                passAgain.requestFocus();
                showToast(R.string.error_incorrect_passagain);
            }
            return false;
        }

        private boolean checkCode() {
            textVerify = verify.getText().toString();
            if (MatchUtils.matchCode(textVerify)) {
                return true;
            } else {
                verify.requestFocus();
                showToast("请输入有效的验证码");
            }
            return false;
        }

        /**
         * Each check stops at the first failure after focusing its field and showing one toast, so
         * only one error shows at a time; the spinner then stays on until withSignUp answers.
         */
        private void attamptSignUp() {
            if (!checkPhone()) return;
            if (!checkPass()) return;
            if (!checkPassAgain()) return;
            if (!checkCode()) return;
            swipeRefreshLayout.setRefreshing(true);
            User.signUp(bus, textPhone, textPass, textVerify);
        }

        @Subscribe
        public void withVerifyCode(ResponseVerifyCode event) {
            TextView textView = (TextView) get(R.id.code_btn);
            if (event.isSuccess()) {
                // event.data.next is passed as the countdown length in seconds; TextCountDown
                // disables the button until the time runs out.
                new TextCountDown(textView, "%ds", "获取验证码", event.data.next).start();
                viewHolder.verify.setEnabled(true);
                ViewTouch.tap(viewHolder.verify);
            } else {
                // Undoes the setClickable(false) from onClick so the user can request a code
                // again.
                textView.setClickable(true);
                showToast("验证码获取失败:" + event.firstError());
            }
        }

        @Subscribe
        public void withSignUp(ResponseUserInfo event) {
            if (event.isSuccess()) {
                showToast("注册成功");
                Intent intent = new Intent(SignupActivity.this, SigninActivity.class);
                // PREVIOUS_IS_TOP fits the finish() below, and SINGLE_TOP reuses a sign-in
                // activity already on top instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                finish();
            } else {
                // Stops the spinner started in attamptSignUp so the form can be sent again.
                swipeRefreshLayout.setRefreshing(false);
                showToast("注册失败:" + event.firstError());
            }
        }
    }

}
