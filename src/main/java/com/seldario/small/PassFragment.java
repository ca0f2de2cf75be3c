/*
 * Dialog that collects a password through a GridPasswordView and hands it to a receiver. from()
 * stores the tag of the fragment that should receive the password; if that tag is empty, the host
 * activity receives it instead. When all digits are entered, a progress view shows and the
 * receiver's onInputFinish runs. The receiver later calls clearPass to report an error and reset
 * the input. Both show methods use FRAGMENT_TAG, so the receiver can find the dialog again.
 */
package com.seldario.small;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.seldario.small.view.ViewPost;

public class PassFragment extends AppCompatDialogFragment implements GridPasswordView.OnPasswordChangedListener,
        DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Argument key under which from() stores the receiver's fragment tag.
     */
    public static String ARG_FRAGMENT_TAG = "com.seldario.small.FRAGMENT_TAG";

    public static String FRAGMENT_TAG = PassFragment.class.getSimpleName();

    private GridPasswordView passwordView;
    private TextView stateText;
    private View progress;

    public PassFragment() {
        // The style is set in the constructor so it applies before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog);
    }

    public static PassFragment from(String fragmentTag) {
        PassFragment passFragment = new PassFragment();
        Bundle arg = new Bundle();
        arg.putString(ARG_FRAGMENT_TAG, fragmentTag);
        passFragment.setArguments(arg);
        return passFragment;
    }

    /**
     * Always shown under FRAGMENT_TAG, the tag OptionDetailInputFragment uses to find this dialog
     * when a purchase fails.
     */
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, FRAGMENT_TAG);
    }

    public int show(FragmentTransaction transaction) {
        return super.show(transaction, FRAGMENT_TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        passwordView = (GridPasswordView) view.findViewById(R.id.password);
        stateText = (TextView) view.findViewById(R.id.state_text);
        passwordView.setOnPasswordChangedListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        // Simulates a tap on the password grid one animation frame after the view is created.
        ViewPost.postOnAnimation(stateText, new Runnable() {
            @Override
            public void run() {
                passwordView.performClick();
            }
        });
    }

    @Override
    public void onTextChanged(String psw) {

    }

    @Override
    public void onInputFinish(String psw) {
        // The receiver, whether a fragment found by tag or the activity, has to implement
        // OnPassInputListerer, or the cast fails.
        String resultTag = getArguments().getString(ARG_FRAGMENT_TAG);
        OnPassInputListerer listerer;
        // The progress view stays visible until clearPass runs or the dialog goes away.
        progress.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(resultTag)) {
            listerer = (OnPassInputListerer) getActivity();
        } else {
            listerer = (OnPassInputListerer) getFragmentManager().findFragmentByTag(resultTag);
        }
        listerer.onInputFinish(psw);
    }

    public void clearPass(String error) {
        // Calls that arrive after the view is destroyed are ignored.
        if (getView() != null) {
            progress.setVisibility(View.GONE);
            passwordView.clearPassword();
            stateText.setText(error);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling also removes the fragment in a separate transaction.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Implemented by whoever receives the finished password, such as OptionDetailInputFragment.
     */
    public interface OnPassInputListerer {
        void onInputFinish(String psw);
    }
}
