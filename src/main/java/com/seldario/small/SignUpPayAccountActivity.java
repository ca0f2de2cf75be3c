/*
 * Hosts the two-step payment-account sign-up. On first creation it adds SignUpPayFirstFragment,
 * and a recreated activity keeps its restored fragment instead of adding another.
 */
package com.seldario.small;

import android.os.Bundle;

import com.seldario.base.BaseActivity;

public class SignUpPayAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_pay_account);
        initAppBar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    new SignUpPayFirstFragment()).commit();
        }
    }
}
