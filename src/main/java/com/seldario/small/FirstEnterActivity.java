/*
 * Shows a start screen with a toolbar, a sign-up menu entry and two sign-in handlers. The handlers
 * open SigninActivity with EXTRA_REAL set to true or false, and a third handler simply closes the
 * screen. When the user returns here already logged in, onRestart closes the screen, and Back runs
 * FinishActivity.exit() before the default handling.
 */
package com.seldario.small;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.seldario.base.BaseActivity;
import com.seldario.small.data.User;

public class FirstEnterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_enter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // A blank title leaves the toolbar without text.
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs on returning from a stopped state, so a login completed in another screen
        // closes this one too.
        if (User.isLogin()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_signup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_signup:
                gotoActivity(SignupActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        // FinishActivity.exit() runs first, then the default back handling finishes this activity.
        FinishActivity.exit();
        super.onBackPressed();
    }

    public void onSigninReal(View view) {
        final Intent i = new Intent(this, SigninActivity.class);
        i.putExtra(SigninActivity.EXTRA_REAL, true);
        // With SINGLE_TOP, a SigninActivity already on top is reused and gets this intent, with
        // its EXTRA_REAL, through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void onSigninUnreal(View view) {
        final Intent i = new Intent(this, SigninActivity.class);
        i.putExtra(SigninActivity.EXTRA_REAL, false);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void onLookClick(View view) {
        finish();
    }
}
