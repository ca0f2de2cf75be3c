/*
 * Exercises the home screen, market history, the capital security page and DataService polling.
 * Expected values come from the server API and are compared with the text the views show. pull
 * starts a refresh without touch gestures, and withHome collects the DataHome posted on the app
 * bus while the test is registered. Two tests move AppHost.serverTime or make history calls fail,
 * and each undoes the clock change in finally.
 */
package com.seldario.small;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldario.host.AppHost;
import com.seldario.small.data.User;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 home, J8 market history, J10 capital security; the minute-bar merge of DataService. */
public class HomeTest extends AppTest {
    /**
     * The last DataHome seen on the bus. It is set to null before each pull so the wait only
     * accepts a fresh post.
     */
    private DataService.DataHome posted;

    /**
     * Called by Otto only while this test object is registered on IApplication.getBus().
     */
    @Subscribe
    public void withHome(DataService.DataHome home) {
        posted = home;
    }

    /** Pulls the home page down: the SwipeRefreshLayout tells its listener. */
    static void pull(View home) throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh);
        // The listener sits in the private mListener field, read by reflection, so onRefresh runs
        // as after a real pull. setRefreshing(true) first sets the spinner state such a pull would
        // leave.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void tap(View v, float x, float y) {
        // A tap is a DOWN and an UP at the same point, 50 ms apart.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void homeShowsMarketsMessagesAndEvents() {
        String phone = registered();
        // Sent before sign-in, so both messages are unread when home loads.
        api("POST", "/console/sendmsg/", "type=popup&to=" + phone + "&title=公告&body=欢迎", null);
        api("POST", "/console/sendmsg/", "type=notify&to=" + phone + "&title=通知一&body=x", null);
        MainActivity main = signIn(phone);
        View home = home(main);
        // Element 1 of the realtime data belongs to tab 1.
        JsonObject quote = json(api("GET", "/market/realtime", null, null)).getAsJsonArray("data").get(1).getAsJsonObject();
        android.support.design.widget.TabLayout tabs = home.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).select();
        assertEquals("江海300", tabs.getTabAt(1).getText());
        float last = quote.get("lastPrice").getAsFloat(), prev = quote.get("prevClosePrice").getAsFloat(), change = last - prev;
        assertEquals(String.format("%1.2f", last), shown(home, R.id.real_text));
        // Example: last 3010 and previous 3000 give "+10.00(0.33%)", since 10 × 100 / 3000 ≈ 0.33.
        assertEquals(String.format("%+1.2f(%1.2f%%)", change, Math.abs(change) * 100 / prev), shown(home, R.id.fluctuation));
        JsonObject minute = data(api("GET", "/market/minute", null, null));
        LineChart chart = home.findViewById(R.id.linechart);
        // One chart entry for each JH300 minute bar.
        assertEquals(minute.getAsJsonObject("JH300").getAsJsonArray("bars").size(), chart.getData().getDataSetByIndex(0).getEntryCount());
        JsonObject share = data(api("GET", "/trade/status", null, null)).getAsJsonObject("JH300");
        String[] types = {"call", "range", "put"};
        int[] rings = {R.id.up_ratio_text, R.id.area_ratio_text, R.id.down_ratio_text};
        for (int i = 0; i < 3; i++) {
            // The share rings use the app's own numberFormat followed by "%".
            assertEquals(IApplication.numberFormat.format(share.get(types[i]).getAsFloat()) + "%", shown(home, rings[i]));
        }
        assertTrue(shown(home, R.id.end_date).matches("(距离本次交易结束还有|本次交易已结束,重新开始预计还有)\\d\\d时\\d\\d分"));
        // the unread popup, then the notify bar
        until("popup", () -> main.getSupportFragmentManager().findFragmentByTag("popup_tag") != null);
        PopupFragment popup = (PopupFragment) main.getSupportFragmentManager().findFragmentByTag("popup_tag");
        assertEquals("公告", shown(popup.getView(), R.id.title));
        click(popup.getView().findViewById(R.id.btn));
        assertFalse(popup.isAdded());
        assertEquals(View.VISIBLE, home.findViewById(R.id.notify_pop).getVisibility());
        TextSwitcher switcher = home.findViewById(R.id.switcher);
        assertEquals("通知一", ((TextView) switcher.getCurrentView()).getText().toString());
        click(home.findViewById(R.id.close));
        assertEquals(View.GONE, home.findViewById(R.id.notify_pop).getVisibility());
        // Closing the bar marks the notify as read on the server, so it drops out of the unread
        // list.
        until("notify read", () -> !api("GET", "/msg/unread", null, User.getToken()).contains("通知一"));
        // the events banner from the menu
        Toolbar bar = main.findViewById(R.id.app_bar);
        // The events item is shown only once its data has loaded, so it is waited for before the
        // click.
        until("events item", () -> bar.getMenu().findItem(R.id.nav_rule).isVisible());
        shadowOf(main).clickMenuItem(R.id.nav_rule);
        ViewPager banner = ShadowDialog.getLatestDialog().findViewById(R.id.banner);
        until("banners", () -> banner.getChildCount() > 0);
        click(banner.getChildAt(0));
        assertEquals("http://h5.example:8880/h5/cpsm.html", front(WebviewActivity.class).getIntent().getDataString());
    }

    @Test
    public void refreshMergesNewMinuteBarsIntoHome() throws Exception {
        MainActivity main = signIn(registered());
        View home = home(main);
        IApplication.getBus().register(this);
        long time = AppHost.serverTime;
        try {
            // 4 minutes on: the last bar is replaced and the new ones appended; then the next day's session
            // starts (a new tag) and goes on
            for (long step : new long[]{4, 23 * 60 + 13 - 4, 3}) {
                // Lets the previous refresh finish before the clock moves.
                idle(1000);
                AppHost.serverTime += step * 60000;
                JsonElement minutes = json(api("GET", "/market/minute", null, null)).get("data");
                posted = null;
                pull(home);
                // The merge is right when the posted minutes, serialized by Gson, equal the
                // server's full minute data.
                until("merged minute bars at " + step, () -> posted != null && new Gson().toJsonTree(posted.minutes).equals(minutes));
            }
        } finally {
            // Unregistering in finally keeps the bus from delivering to this test after it ends.
            IApplication.getBus().unregister(this);
            AppHost.serverTime = time;
        }
    }

    @Test
    public void historyChartShowsRangesAndMarker() {
        MainActivity main = signIn(registered());
        View home = home(main);
        LineChart homeChart = home.findViewById(R.id.linechart);
        // Added before the tap, so the history screen's first request fails.
        server.failing.add("GET /market/history/.*");
        tap(homeChart, homeChart.getWidth() / 2f, homeChart.getHeight() / 2f);
        OptionHistoryActivity history = front(OptionHistoryActivity.class);
        assertEquals("华夏综指", history.getTitle().toString());
        LineChart chart = history.findViewById(R.id.chart);
        // the history fails at first: it is asked again a second later, and the month tab waits for it
        until("a retry", () -> calls("GET /market/history/HXZS") >= 2);
        int asked = calls("GET /market/history/HXZS");
        idle(300);
        // Within 300 ms at most one more request goes out, so retries are spaced out.
        assertTrue(calls("GET /market/history/HXZS") <= asked + 1);
        // The month tab is clicked while the history is still failing; it must wait and show the
        // data once a retry succeeds.
        history.findViewById(R.id.history_month).performClick();
        host.settle();
        server.failing.clear();
        until("history", () -> chart.getData() != null && shown(history.getWindow().getDecorView(), R.id.real_text).matches("[\\d.]+"));
        LineChart today = history.findViewById(R.id.real_chart);
        assertTrue(today.getData().getEntryCount() > 0);
        int[] counts = new int[3];
        int[] ranges = {R.id.history_month, R.id.history_year, R.id.history_three_year};
        for (int i = 0; i < 3; i++) {
            history.findViewById(ranges[i]).performClick();
            host.settle();
            assertEquals(View.VISIBLE, chart.getVisibility());
            counts[i] = chart.getData().getEntryCount();
        }
        // The month has more than 15 points, fewer than the year, and the year has no more than
        // three years.
        assertTrue(counts[0] > 15 && counts[0] < counts[1] && counts[1] <= counts[2]);
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        // Drawing once after the tap fills the marker for the highlighted point.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(((TextView) chart.getMarkerView().getChildAt(0)).getText().toString().contains("收盘点数:"));
    }

    @Test
    public void reopeningTheAppWithinAPollKeepsOnePollingChain() {
        // Leaving unbinds the data service while its next poll is already queued.
        firstEnter().onBackPressed(); // leaves the app: the data service is unbound, its next poll queued
        host.settle();
        host.launch(); // bound again within 30 s
        host.settle();
        idle(500);
        int polls = calls("GET /market/realtime");
        // Runs the looper 31 s, past the 30 s poll interval: one chain adds one realtime call, and
        // a second chain would add another.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        host.settle();
        idle(500);
        assertEquals(polls + 1, calls("GET /market/realtime"));
    }

    @Test
    public void drawerOpensCapitalSecurityPage() {
        MainActivity main = signIn(registered());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // nav_3 selects page 2 of the view pager.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_3));
        host.settle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        SecureFragment secure = fragment(main, SecureFragment.class);
        assertTrue(secure.getUserVisibleHint());
        assertTrue(AppHost.texts(secure.getView()).contains("资金安全保障"));
        // The fragment's own app bar is hidden, and the title shows on the activity's bar.
        assertEquals(View.GONE, secure.getView().findViewById(R.id.app_bar).getVisibility());
        assertEquals("资金安全", main.getSupportActionBar().getTitle().toString());
    }
}
