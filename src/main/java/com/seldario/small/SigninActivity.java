/*
 * Sign-in screen that can also serve as the UI for an AccountManager authenticator request taken
 * from the launching intent. If a user is already logged in, on create or on returning to the
 * screen, it skips the form. It then builds the account result, opens LockSetupActivity and
 * finishes. A login attempt validates the password, then the phone number. It stores the
 * environment-simulation choice from the radio group and calls User.signIn on a bus that accepts
 * posts from any thread. The overridden finish() reports either the result bundle or a
 * cancellation to the authenticator response, at most once.
 */
package com.seldario.small;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seldario.base.BaseActivity;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.ResponseUserInfo;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

public class SigninActivity extends BaseActivity {

    /**
     * A boolean extra; when it is absent or true the "real" option is preselected, and false
     * preselects the other option.
     */
    public static final String EXTRA_REAL = "com.seldario.small.REAL";

    private Bus bus;
    private ViewHolder viewHolder;
    /**
     * Non-null only when launched with an authenticator response; finish() reports to it and then
     * clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Stays null until saveResult runs. If finish() runs while it is still null, the caller
     * receives a cancellation error instead.
     */
    private Bundle mResultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        initAppBar();
        viewHolder = new ViewHolder();
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
        // With ThreadEnforcer.ANY, Otto performs no thread check, so posts from any thread are
        // delivered on the posting thread.
        bus = new Bus(ThreadEnforcer.ANY);
        startManageBus(bus, this);
        if (User.isLogin()) {
            saveResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_signup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.menu_signup == id) {
            gotoActivity(SignupActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isPhoneValid(String phone) {
        return MatchUtils.matchPhone(phone);
    }

    private boolean isPasswordValid(String password) {
        return MatchUtils.matchPass(password);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // If the user became logged in while another screen was on top, for example after sign-up
        // or password reset, the flow completes on return here.
        if (User.isLogin()) {
            saveResult();
        }
    }

    public void onLookClick(View view) {
        finish();
    }

    private void signin(String phone, String pass) {
        User.signIn(bus, phone, pass);
    }

    @Subscribe
    public void withSignIn(ResponseUserInfo response) {
        // On failure, errors must hold at least one entry, because only the first message is
        // shown.
        if (response.isSuccess()) {
            saveResult();
        } else {
            showToast("登录失败:" + response.errors.get(0).message);
            // The spinner is stopped only on failure; on success saveResult finishes the activity.
            viewHolder.showProgress(false);
        }
    }


    /**
     * The account name comes from User.getName() and the type from the application package.
     * finish() then hands this bundle to the authenticator response.
     */
    private void saveResult() {
        mResultBundle = new Bundle();
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, User.getName());
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
                IApplication.getPkg());
        gotoActivity(LockSetupActivity.class);
        finish();
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            // Clearing it keeps a second finish() call from reporting to the authenticator
            // response again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewHolder = null;
    }

    private class ViewHolder extends BaseViewHolder implements RadioGroup.OnCheckedChangeListener {

        /**
         * Field initializers run after super(...) receives the content root, so get() resolves
         * these views.
         */
        private EditText mPhoneView = (EditText) get(R.id.phone);
        private EditText mPasswordView = (EditText) get(R.id.password);
        private View mLoginFormView;
        private SwipeRefreshLayout progressView;
        private RadioGroup signinOptions;
        private RadioButton leftRadio, rightRadio;
        private ImageButton visiblePass;
        private View forgetPassBtn;

        public ViewHolder() {
            super(findViewById(R.id.content));
            mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    attemptLogin();
                    return true;
                }
            });

            Button signInButton = (Button) findViewById(R.id.sign_in);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            mLoginFormView = get(R.id.login_form);
            progressView = (SwipeRefreshLayout) get(R.id.login_progress);
            signinOptions = (RadioGroup) get(R.id.sign_in_options);
            signinOptions.setOnCheckedChangeListener(this);
            // The listener is attached before check(), so the group background is set for the
            // initial selection as well.
            signinOptions.check(getIntent().getBooleanExtra(EXTRA_REAL, true) ? R.id.sign_in_real : R.id.sign_in_unreal);
            leftRadio = (RadioButton) get(R.id.sign_in_real);
            rightRadio = (RadioButton) get(R.id.sign_in_unreal);
            visiblePass = (ImageButton) get(R.id.visible_pass);
            visiblePass.setOnClickListener(this);
            forgetPassBtn = get(R.id.forget_pwd);
            forgetPassBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.visible_pass == id) {
                // Tests the visible-password variation bit. Each branch replaces the whole input
                // type with the text class plus either the visible or the hidden variation.
                if ((mPasswordView.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    visiblePass.setImageResource(R.drawable.visible);
                } else {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    visiblePass.setImageResource(R.drawable.invisible);
                }
            } else if (R.id.forget_pwd == id) {
                gotoActivity(ForgetPassActivity.class);
            }
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (R.id.sign_in_real == checkedId) {
                group.setBackgroundResource(R.drawable.round_stroke_primary);
            } else if (R.id.sign_in_unreal == checkedId) {
                group.setBackgroundResource(R.drawable.round_corner_second);
            }
        }

        private void attemptLogin() {
            // Reset errors.
            mPhoneView.setError(null);
            mPasswordView.setError(null);

            // Store values at the time of the login attempt.
            String phone = mPhoneView.getText().toString();
            String password = mPasswordView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // The password is checked first, so when both fields are invalid only the password
            // error is shown and focused.
            if (!isPasswordValid(password)) {
                showToast(R.string.error_invalid_password);
                focusView = mPasswordView;
                cancel = true;
            } else if (!isPhoneValid(phone)) {
                showToast(R.string.error_invalid_phone);
                focusView = mPhoneView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner and start the login attempt.
                showProgress(true);
                // Stores true when the "unreal" option is checked, and the value is written before
                // the sign-in call is made.
                PreferenceData.getInstance().edit().
                        putBoolean("com.seldario.small.ENVIRONMENT_SIMULATION",
                                signinOptions.getCheckedRadioButtonId() == R.id.sign_in_unreal).apply();
                signin(phone, password);
            }
        }

        /**
         * Shows the progress UI and disables the login form.
         */
        private void showProgress(final boolean show) {
            // The SwipeRefreshLayout spinner serves as the progress indicator, and the form view
            // is disabled while it runs.
            progressView.setRefreshing(show);
            mLoginFormView.setEnabled(!show);
        }
    }
}
