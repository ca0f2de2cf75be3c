package com.seldario.base;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.Toast;

import com.seldario.small.R;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with the shared helpers: app bar, toasts, starting screens and buses that live as long
 * as the activity.
 */
public class BaseActivity extends AppCompatActivity {
    private final List<Pair<Bus, Object>> managedBuses = new ArrayList<>();

    public BaseActivity getBaseActivity() {
        return this;
    }

    /**
     * An instance already on top is reused, so repeated calls do not stack the same screen.
     */
    public void gotoActivity(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The Toolbar R.id.app_bar becomes the action bar; its up arrow goes back.
     */
    protected void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers the subscriber now and unregisters it in onDestroy.
     */
    public void startManageBus(Bus bus, Object subscriber) {
        bus.register(subscriber);
        managedBuses.add(new Pair<>(bus, subscriber));
    }

    @Override
    protected void onDestroy() {
        for (Pair<Bus, Object> pair : managedBuses) {
            pair.first.unregister(pair.second);
        }
        managedBuses.clear();
        super.onDestroy();
    }
}
