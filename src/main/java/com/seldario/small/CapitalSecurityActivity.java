/*
 * A secure screen that shows only the capital security layout and the app bar, with no logic of
 * its own.
 */
package com.seldario.small;

import android.os.Bundle;

public class CapitalSecurityActivity extends SecureActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capital_security);
        initAppBar();
    }
}
