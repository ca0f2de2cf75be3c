/*
 * Unbinds the user's card in two steps: the user asks for a verification code, and the reply
 * supplies a uuid, which is then sent with the code the user typed. Both requests go out through
 * DataRequester on this activity's own Bus, and the replies arrive in withCode and withResult. The
 * SwipeRefreshLayout spinner works as a busy flag, so a second tap is ignored while a request is
 * in flight. After a successful unbind, BindCardActivity opens and this screen finishes.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrCode;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class UnbindCardActivity extends SecureActivity {
    private ViewHolder viewHolder;
    private Bus bus = new Bus();
    /**
     * Null until a code request succeeds; it is sent unchanged with the unbind request.
     */
    private String uuid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_card);
        initAppBar();
        viewHolder = new ViewHolder();
        // Called after viewHolder is set, because both reply handlers use viewHolder.
        startManageBus(bus, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewHolder = null;
    }

    private class ViewHolder extends BaseViewHolder {
        private EditText inputCode = get(R.id.input_code);
        private TextView phone = get(R.id.phone);
        private TextView codeBtn = get(R.id.code_btn);
        private SwipeRefreshLayout refreshLayout;
        public ViewHolder() {
            super(UnbindCardActivity.this.findViewById(R.id.view_holder));
            phone.setText(User.getName());
            codeBtn.setOnClickListener(this);
            get(R.id.unbind).setOnClickListener(this);
            refreshLayout = get(R.id.swipe_refresh);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.code_btn == id) attemptGetcode();
            else if (R.id.unbind == id) attemptUnbind();
        }

        private void attemptGetcode() {
            // The spinner state doubles as the in-flight flag.
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
                DataRequester.getInstance().unbindCode(bus);
            }
        }

        private void attemptUnbind() {
            // checkCode runs first, so an invalid code shows its toast even while a request is
            // busy.
            if (checkCode() && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
                DataRequester.getInstance().unbind(bus, uuid, inputCode.getText().toString());
            }
        }

        /**
         * Returns true only when MatchUtils.matchCode accepts the text; otherwise it shows a toast
         * and moves focus back to the input.
         */
        private boolean checkCode() {
            boolean result = false;
            String code = inputCode.getText().toString();
            if (MatchUtils.matchCode(code)) {
                result = true;
            }
            else {
                showToast(R.string.prompt_input_correct_code);
                inputCode.requestFocus();
            }
            return result;
        }
    }

    @Subscribe
    public void withCode(ResponsePnrCode event) {
        if (!isFinishing()) {
            // The spinner is stopped on both success and failure, so the next tap can send again.
            viewHolder.refreshLayout.setRefreshing(false);
            if (event.isSuccess()) {
                uuid = event.data.uuid;
                ViewTouch.tap(viewHolder.inputCode);
                // Starts a 60-second TextCountDown on the code button with a %ds format and its
                // original label.
                new TextCountDown(viewHolder.codeBtn, "%ds", "获取验证码", 60L).start();
            }
            else showToast(event.firstError());
        }
    }

    @Subscribe
    public void withResult(ResponsePnrInfo event) {
        if (!isFinishing()) {
            viewHolder.refreshLayout.setRefreshing(false);
            if (event.isSuccess()) {
                gotoActivity(BindCardActivity.class);
                // finish removes this screen, so going back from BindCardActivity does not return
                // here.
                finish();
            }
            else showToast(event.firstError());
        }
    }
}
