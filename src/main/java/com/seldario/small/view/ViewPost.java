package com.seldario.small.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

/**
 * Work posted to a view's thread.
 */
public class ViewPost {
    private static final long REFRESH_DELAY = 300;

    /**
     * Runs the action on the next animation frame, after the view has been laid out.
     */
    public static void postOnAnimation(View view, Runnable action) {
        ViewCompat.postOnAnimation(view, action);
    }

    /**
     * Shows the refresh spinner only if the request is still running after a short delay, so a
     * quick reply does not flash it. The caller cancels it when the reply arrives.
     */
    public static DelayRunnable postDelayRefresh(SwipeRefreshLayout layout) {
        DelayRunnable runnable = new DelayRunnable(layout);
        layout.postDelayed(runnable, REFRESH_DELAY);
        return runnable;
    }

    public static class DelayRunnable implements Runnable {
        private final SwipeRefreshLayout layout;

        DelayRunnable(SwipeRefreshLayout layout) {
            this.layout = layout;
        }

        @Override
        public void run() {
            layout.setRefreshing(true);
        }

        /**
         * Withdraws the spinner if it has not shown yet.
         */
        public void cancle() {
            layout.removeCallbacks(this);
        }
    }
}
