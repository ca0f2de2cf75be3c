/*
 * Runs a two-step phone number change on one ViewSwitcher. Step one asks the server for a code for
 * the signed-in account. It sends the entered code through checkCPVC, keeps the returned change
 * token in cToken and flips to step two. Step two gets a code for the entered new number and
 * commits the user id, new number, cToken and that code through changePhone. The old flag is set
 * just before each code request and tells the shared ResponseVerifyCode handler which step the
 * answer belongs to. A successful commit signs the user out and restarts MainActivity in a fresh
 * task.
 */
package com.seldario.small;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseCheckToken;
import com.seldario.small.data.ResponseUserInfo;
import com.seldario.small.data.ResponseVerifyCode;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class ChangePhoneActivity extends SecureActivity {
    private ViewHolder viewHolder;
    private Bus bus = new Bus();
    /**
     * Change token from a successful step-one check. commit sends it, and a failed commit with any
     * error other than code 10101 sets it back to null.
     */
    private String cToken;
    /**
     * True while the latest code request was for the current account, false once a code for the
     * new number was asked for; withVerifyCode branches on it.
     */
    private boolean old = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chage_phone);
        initAppBar();
        viewHolder = new ViewHolder();
        startManageBus(bus, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewHolder = null;
    }

    @Subscribe
    public void withVerifyCode(ResponseVerifyCode event) {
        // viewHolder is null after onDestroy, so a response that arrives after the screen is gone
        // is dropped here and in the other handlers.
        if (viewHolder == null) {
            return;
        }
        if (old) {
            if (event.isSuccess()) {
                new TextCountDown(viewHolder.verifyBtn,
                        "重新获取(%d)", "获取验证码", event.data.next).start();
                // The new-number code button is made clickable only after a step-one code has been
                // sent.
                viewHolder.newVerifyBtn.setClickable(true);
                ViewTouch.tap(viewHolder.verifyCode);
            } else {
                showToast("验证码获取失败");
            }
        } else {
            if (event.isSuccess()) {
                new TextCountDown(viewHolder.newVerifyBtn,
                        "重新获取(%d)", "获取验证码", event.data.next).start();
                ViewTouch.tap(viewHolder.newVerifyCode);
            } else {
                showToast("验证码获取失败" + ":" + event.firstError());
            }
        }
    }

    @Subscribe
    public void withCToken(ResponseCheckToken event) {
        if (viewHolder == null) {
            return;
        }
        if (event.isSuccess()) {
            cToken = event.changeToken;
            // A ViewSwitcher holds two children, so showNext moves from the step-one page to step
            // two; the same call in withCommit moves back.
            viewHolder.switcher.showNext();
        } else {
            showToast("验证失败" + event.firstError());
        }
    }

    @Subscribe
    public void withCommit(ResponseUserInfo event) {
        // Also ignores the result while the activity is finishing, so a late response does not
        // start MainActivity here.
        if (viewHolder != null && !isFinishing()) {
            if (event.isSuccess()) {
                User.signOut(false);
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so MainActivity starts
                // as the only activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(this,
                        "手机号码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
            } else {
                showToast("修改失败" + ":" + event.firstError());
                // Any error other than code 10101 discards the token and returns to step one with
                // an empty code field, so the current number must be verified again; on 10101 step
                // two stays as it is.
                if (10101 != event.firstErrorCode()) {
                    cToken = null;
                    viewHolder.switcher.showNext();
                    viewHolder.verifyCode.setText("");
                }
            }
        }
    }

    private class ViewHolder extends BaseViewHolder {
        /**
         * Field initializers run after the BaseViewHolder constructor, so get() here already sees
         * the content root passed to super.
         */
        TextView phone = (TextView) get(R.id.phone);
        Button verifyBtn;
        Button newVerifyBtn;
        private EditText verifyCode;
        private EditText newVerifyCode;
        private EditText newPhone;
        View checkBtn;
        View commitBtn;
        ViewSwitcher switcher;

        public ViewHolder() {
            super(ChangePhoneActivity.this.findViewById(R.id.content));
            // append adds the name after whatever text the layout gives the view.
            phone.append(User.getName());
            verifyBtn = (Button) get(R.id.verify_btn);
            verifyBtn.setOnClickListener(this);
            newVerifyBtn = (Button) get(R.id.new_verify_btn);
            newVerifyBtn.setOnClickListener(this);
            verifyCode = (EditText) get(R.id.input_verify);
            newVerifyCode = (EditText) get(R.id.input_new_verify);
            newPhone = (EditText) get(R.id.input_new_phone);
            checkBtn = get(R.id.check_btn);
            checkBtn.setOnClickListener(this);
            commitBtn = get(R.id.commit);
            commitBtn.setOnClickListener(this);
            switcher = (ViewSwitcher) get(R.id.switcher);
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (R.id.verify_btn == id) {
                requestVerifyCode();
            } else if (R.id.new_verify_btn == id) {
                requestNewCode();
                newPhone.clearFocus();
            } else if (R.id.check_btn == id) {
                checkCode();
            } else if (R.id.commit == id) {
                commit();
            }
        }

        private void requestNewCode() {
            final String phone = newPhone.getText().toString();
            if (MatchUtils.matchPhone(phone)) {
                // Set before the request so the response is routed to the step-two button and
                // field.
                old = false;
                DataRequester.getInstance().newPhoneVerifyCode(
                        bus, phone);
            } else {
                newPhone.requestFocus();
                showToast(getString(R.string.prompt_input_correct_phone));
            }
        }

        private void requestVerifyCode() {
            old = true;
            // Step one sends no number; null goes as the phone argument.
            DataRequester.getInstance().changePhoneVerifyCode(bus, null);
        }

        // 第一步验证手机
        private void checkCode() {
            final String code = verifyCode.getText().toString();
            if (MatchUtils.matchCode(code)) {
                DataRequester.getInstance().checkCPVC(bus, code);
            } else {
                verifyCode.requestFocus();
                showToast(getString(R.string.prompt_input_correct_code));
            }
        }

        // 提交申请
        private void commit() {
            final String phone = newPhone.getText().toString();
            final String code = newVerifyCode.getText().toString();
            // The phone is checked before the code, so when both are invalid only the phone prompt
            // shows.
            if (MatchUtils.matchPhone(phone)) {
                if (MatchUtils.matchCode(code)) {
                    DataRequester.getInstance()
                            .changePhone(bus, User.getUserInfo()
                                    .id, newPhone.getText().toString(), cToken,
                                    code
                            );
                } else {
                    newVerifyCode.requestFocus();
                    showToast(getString(R.string.prompt_input_correct_code));
                }
            } else {
                newPhone.requestFocus();
                showToast(getString(R.string.prompt_input_correct_phone));
            }
        }
    }
}
