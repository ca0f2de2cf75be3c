/*
 * Base for screens that need the gesture lock. It runs a lock check when the activity is created,
 * restarted, and on every user interaction. A signed-in user with no gesture is sent to gesture
 * setup, and one idle for five minutes or more is sent to the lock screen. Otherwise the shared
 * last-interaction time is refreshed. It also binds DataService for the activity's lifetime and
 * shows a simulation badge in the toolbar while the simulation preference is on.
 */
package com.seldario.small;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.seldario.base.BaseActivity;
import com.seldario.small.data.User;

import java.lang.ref.WeakReference;

public class SecureActivity extends BaseActivity implements ServiceConnection {

    /**
     * Idle limit in milliseconds: 300000 is five minutes.
     */
    private static final long INTERACTION_INTERVAL = 300000;

    private InternalConnect connect;
    private View envSimulation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service holds only InternalConnect, which refers to this activity weakly. The same
        // object is passed to unbindService in onDestroy.
        connect = new InternalConnect(this);
        bindService(new Intent(this, DataService.class), connect, Context.BIND_AUTO_CREATE);
        // Runs on first creation too, so a screen opened after a long idle goes straight to the
        // lock.
        checkSecure();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkSecure();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Run on each start, so a change to the simulation preference shows when the user comes
        // back to the screen.
        updateEnvTitle();
    }

    protected void updateEnvTitle() {
        Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
        if (appBar != null) {
            // The badge is inflated once and then reused.
            if (envSimulation == null) {
                envSimulation = LayoutInflater.from(this).inflate(R.layout.title_simulation, appBar, false);
            }

            if (inSimulation()) {
                // Checking the parent keeps the badge from being added twice, which Android
                // rejects for a view that already has a parent, or removed when it is not
                // attached.
                if (envSimulation.getParent() == null) {
                    appBar.addView(envSimulation);
                }
            } else {
                if (envSimulation.getParent() != null) {
                    appBar.removeView(envSimulation);
                }
            }
        }
    }

    /**
     * The same preference key that the ranking screen reads to hide personal figures.
     */
    protected boolean inSimulation() {
        return PreferenceData.getInstance().getSp().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false);
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key event runs the lock check and moves the idle timer forward.
        checkSecure();
    }

    private void checkSecure() {
        long cur = System.currentTimeMillis();
        // The idle gap is measured against the time shared through IApplication, so it carries
        // across all secure screens.
        if (User.isLogin()) {

            // Gesture setup comes before the idle check. When either lock screen is opened, the
            // timestamp is left unchanged, so further checks keep leading there until something
            // else updates it.
            if (!User.isGestureSeted()) {
                gotoActivity(LockSetupActivity.class);
            } else if (cur - IApplication.lastInteractionTime >= INTERACTION_INTERVAL) {
                // lock after too long without interaction
                gotoActivity(LockActivity.class);
            } else {
                // Only a passing check moves the shared timestamp forward.
                IApplication.lastInteractionTime = cur;
            }
        } else {
            //还原则用户交互时间，否则每次登陆后都会锁屏。
            IApplication.lastInteractionTime = cur;
        }

    }

    /**
     * User leaved.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate, using the same connection object.
        unbindService(connect);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }


    /**
     * Forwards service callbacks to the activity through a weak reference. Once the activity has
     * been collected, the callbacks are dropped.
     */
    private static class InternalConnect implements ServiceConnection {

        WeakReference<ServiceConnection> reference;

        public InternalConnect(ServiceConnection conn) {
            reference = new WeakReference<>(conn);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceConnection conn = reference.get();
            if (conn != null) {
                conn.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceConnection conn = reference.get();
            if (conn != null) {
                conn.onServiceDisconnected(name);
            }
        }
    }
}
