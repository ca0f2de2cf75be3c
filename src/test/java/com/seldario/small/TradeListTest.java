/*
 * Tests the trade list screen on orders set up through the stub server's API. Orders are bought
 * with a trade password, and a shifted server clock settles one of them. The pending tab is paged
 * with the shared drag gesture, which the message list test also uses. The done tab and trade
 * detail are compared with the closed order the API returns.
 */
package com.seldario.small;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldario.host.AppHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: the trade list (pending / done tabs, paging) and a trade's detail. */
public class TradeListTest extends AppTest {
    @Test
    public void pendingPagesDoneTabAndDetail() {
        String phone = registered();
        // The token returned here authorises the buy calls and the closed-order query below.
        String token = tradePass(phone);
        server.addFlow(server.userByPhone(phone), "recharge", 1000, "充值", null);
        JsonObject call = data(api("GET", "/products/HXZS", null, null)).getAsJsonObject("HXZS").getAsJsonObject("call");
        // Each buy takes the first offer of the day1 or day7 list in the product's call set, 10
        // units at a time, paid from the 1000 recharged above.
        for (int i = 0; i < 27; i++) { // one 1-day order, then 26 of 7 days: two pages of pending ones
            JsonObject p = call.getAsJsonArray(i == 0 ? "day1" : "day7").get(0).getAsJsonObject();
            api("POST", "/product/" + p.get("id").getAsString() + "/buy", "etag=" + p.get("etag").getAsString()
                    + "&quantity=10&password=" + TRADE_PASS, token);
        }
        long time = AppHost.serverTime;
        // Moving the stub clock forward one day settles only the 1-day order, leaving 26 pending
        // and 1 done; the finally block restores the clock for later tests.
        AppHost.serverTime += 24 * 3600_000L; // the 1-day order settles
        try {
            MainActivity main = signIn(phone);
            UserFragment user = userPage(main);
            click(user.getView().findViewById(R.id.trade_list));
            TradeListActivity list = front(TradeListActivity.class);
            ViewPager pager = list.findViewById(R.id.viewpager);
            RecyclerView pending = (RecyclerView) pager.getChildAt(0), done = (RecyclerView) pager.getChildAt(1);
            until("first page", () -> pending.getAdapter().getItemCount() == 25);
            // A pending row has no result yet.
            assertEquals("待出结果", ((TextView) pending.getChildAt(0).findViewById(R.id.profit)).getText().toString());
            drag(pending);
            until("second page", () -> pending.getAdapter().getItemCount() == 26);

            // The tab views sit inside the TabLayout's first child, where child 1 is the done tab.
            click(((ViewGroup) ((TabLayout) list.findViewById(R.id.trade_cate)).getChildAt(0)).getChildAt(1));
            until("done tab", () -> done.getAdapter().getItemCount() == 1 && done.getChildCount() == 1);
            JsonObject order = data(api("GET", "/trade/order?category=closed&page=1", null, token))
                    .getAsJsonArray("orders").get(0).getAsJsonObject();
            // Status 4 counts as a correct guess, and it decides the expected state text and the
            // profit shown in the detail.
            boolean won = order.get("status").getAsInt() == 4;
            View row = done.getChildAt(0);
            assertEquals(won ? "已出结果，猜对" : "已出结果，猜错", ((TextView) row.findViewById(R.id.state_text)).getText().toString());

            click(row);
            TradeDetailActivity detail = front(TradeDetailActivity.class);
            // Settles so the detail's load has filled its fields before they are read.
            host.settle();
            assertEquals(order.get("pname").getAsString(), ((TextView) detail.findViewById(R.id.product_name)).getText().toString());
            assertEquals(IApplication.numberFormat.format(order.get("finalPrice").getAsFloat()),
                    ((TextView) detail.findViewById(R.id.end_price)).getText().toString());
            assertEquals(won ? IApplication.numberFormat.format(order.get("win").getAsFloat()) : "无收益",
                    ((TextView) detail.findViewById(R.id.profit)).getText().toString());
        } finally {
            AppHost.serverTime = time;
        }
    }

    @Test
    public void doneEntryOpensItsTabAndShowsEmptyRow() {
        UserFragment user = userPage(signIn(registered()));
        click(user.getView().findViewById(R.id.category_had));
        TradeListActivity list = front(TradeListActivity.class);
        // Entering from the done shortcut selects tab 1 at once.
        assertEquals(1, ((TabLayout) list.findViewById(R.id.trade_cate)).getSelectedTabPosition());
        ViewPager pager = list.findViewById(R.id.viewpager);
        until("empty row", () -> AppHost.texts(pager).contains("暂无交易记录"));
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh);
        assertTrue(host.waitFor(() -> !refresh.isRefreshing()));
        // to the pending tab, which starts loading, and at once back to the loaded done tab
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        // The switch away and back must cause more than one order request in total, and refreshing
        // must then have stopped.
        assertTrue(host.waitFor(() -> calls("GET /trade/order") > 1 && !refresh.isRefreshing()));
    }

    /** A finger drags the list up to its end and rests there before lifting. */
    static void drag(View list) {
        long t = SystemClock.uptimeMillis();
        // The finger starts in the middle of the list, 5 px above its bottom edge.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            // Forty moves of 300 px each, 10 ms apart, carry the finger 12000 px up by t+400.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 300, 0));
        }
        // Lifting at t+1000 from the last move's point leaves the finger resting there for 600 ms
        // first.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 12000, 0));
    }
}
