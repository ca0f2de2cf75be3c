/*
 * Second step of payment-account sign-up. It reads the uuid and code passed as arguments by
 * SignUpPayFirstFragment and collects a real name and an ID number. After validation it sends all
 * four values with signUpPay on its own bus. A successful ResponsePnrInfo is stored in
 * User.bindedCard, RESULT_OK is set on the host activity and that activity is finished.
 */
package com.seldario.small;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldario.base.BaseFragment;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class SignUpPaySecondFragment extends BaseFragment implements View.OnClickListener {

    private TextView phone;
    private EditText inputID, inputName;
    private Bus bus = new Bus();
    private boolean working = false;
    private String uuid, code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus.register(this);
        // Arguments must have been set by the creator; getArguments() returning null would throw
        // here.
        uuid = getArguments().getString(Extra.DATA);
        code = getArguments().getString(Extra.CODE);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_pay_second, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        phone = (TextView) get(R.id.phone);
        inputID = (EditText) get(R.id.input_id);
        inputName = (EditText) get(R.id.input_real_name);
        get(R.id.next).setOnClickListener(this);
        phone.setText(User.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.next == id) {
            attemptSignUp();
        }
    }

    public void attemptSignUp() {
        // Validation runs before the in-flight check, so input errors are still reported while a
        // request is pending.
        if (!checkName() || !checkID()) {
            return;
        }
        // Prevents duplicate submissions; withSignUp clears it when any response arrives.
        if (working) {
            return;
        }
        working = true;
        DataRequester.getInstance()
                .signUpPay(bus, uuid, code, inputName.getText().toString(), inputID.getText().toString());
    }

    private boolean checkName() {
        boolean result = false;
        Editable content = inputName.getText();
        if (content.length() == 0) {
            showToast(R.string.prompt_input_real_name);
        } else {
            result = true;
        }
        return result;
    }

    private boolean checkID() {
        boolean result = false;
        Editable content = inputID.getText();
        if (content.length() == 0) {
            showToast(R.string.prompt_input_id);
        } else if ((content.length() != 15 && content.length() != 18)) {
            showToast("请输入正确的身份证号码");
        } else {
            result = true;
        }
        return result;
    }

    @Subscribe
    public void withSignUp(ResponsePnrInfo event) {
        // Cleared before the view check, so a late response still unlocks later attempts.
        working = false;
        if (getView() == null || getActivity().isFinishing()) {
            return;
        }
        if (event.isSuccess()) {
            User.bindedCard = event;
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            showToast(event.firstError());
        }
    }
}
