/*
 * First step of payment-account sign-up. The user requests a code on this fragment's own bus. A
 * successful ResponsePnrCode stores the returned uuid and starts a 60-step countdown on the
 * button. "Next" validates the code, then adds SignUpPaySecondFragment carrying the code and uuid
 * as arguments and hides this fragment in the same back-stack transaction. When the back stack
 * empties again, this fragment is shown.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldario.base.BaseFragment;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrCode;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewTouch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class SignUpPayFirstFragment extends BaseFragment
        implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private TextView phone, codeBtn;
    private EditText inputCode;
    /**
     * Blocks repeated code requests until a response arrives; withCode clears it on both success
     * and failure.
     */
    private boolean requestingCode = false;
    private Bus bus = new Bus();
    private String uuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bus stays registered from onCreate to onDestroy, so responses can arrive while no
        // view exists; withCode checks for that.
        bus.register(this);
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_pay_first, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        phone = (TextView) get(R.id.phone);
        inputCode = (EditText) get(R.id.input_code);
        codeBtn = (TextView) get(R.id.code_btn);
        codeBtn.setOnClickListener(this);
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
            next();
        } else if (R.id.code_btn == id) {
            attemptGetCode();
        }
    }

    private void next() {
        if (!checkCode()) {
            return;
        }
        //界面不存在
        if (getFragmentManager().findFragmentByTag("pay_second") != null) {
            return;
        }
        SignUpPaySecondFragment fragment = new SignUpPaySecondFragment();
        Bundle args = new Bundle();
        args.putString(Extra.CODE, inputCode.getText().toString());
        args.putString(Extra.DATA, uuid);
        fragment.setArguments(args);
        // Because add and hide are recorded in one back-stack entry, popping it removes the second
        // step and reverses the hide.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, "pay_second")
                .addToBackStack("pay_second").hide(this).commit();
    }

    @Subscribe
    public void withCode(ResponsePnrCode event) {
        // Cleared before the view check, so a response arriving after the view is gone still
        // allows a later request.
        requestingCode = false;
        if (getView() == null || getActivity().isFinishing()) {
            return;
        }
        if (event.isSuccess()) {
            uuid = event.data.uuid;
            ViewTouch.tap(inputCode);
            new TextCountDown(codeBtn,
                    "%ds", "获取验证码", 60).start();
        } else {
            showToast("" + event.firstError());
        }
    }

    private void attemptGetCode() {
        if (requestingCode) {
            return;
        }
        requestingCode = true;
        DataRequester.getInstance().pnrCode(bus);
    }

    private boolean checkCode() {
        boolean result = false;
        Editable content = inputCode.getText();
        // An empty field and a malformed code get different prompts; only a value that passes
        // matchCode is accepted.
        if (content.length() == 0) {
            showToast(R.string.prompt_input_code);
        } else if (!MatchUtils.matchCode(content)) {
            showToast(R.string.prompt_input_correct_code);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onBackStackChanged() {
        // A count of zero means the second step has been popped, so this fragment is shown again
        // explicitly.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getFragmentManager().beginTransaction().show(this).commit();
        }
    }
}
