/*
 * Drives buying an option and the leaderboard through the AppTest helpers, against the server
 * replacement. customer prepares a funded account through the API, signIn and home bring up the
 * main screen, and detail and input wait until the option detail and amount screens have loaded
 * before anything is asserted. Tests move AppHost.serverTime forward to push the server's clock
 * out of the sales window or past settlement, and put it back in finally so the next test starts
 * from the opening time. Patterns added to server.failing make matching calls fail until they are
 * cleared here or in closeHost.
 */
package com.seldario.small;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jungly.gridpasswordview.GridPasswordView;
import com.seldario.host.AppHost;
import com.seldario.small.data.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 buying an option (closed sales, too little balance) and J9 the leaderboard. */
public class BuyTest extends AppTest {
    /**
     * The toast the app shows when sales are closed; both checks in closedSalesAndTooLittleBalance
     * compare against it.
     */
    private static final String CLOSED = "当前不在交易时间内";
    /**
     * 265 minutes is 15,900,000 ms, added to the opening time and later taken off again.
     */
    private static final long TO_CLOSE = 265 * 60000L; // 10:20 -> 14:45, sales closed

    /** A registered user with a trade password, a pay account, a bound card and this balance. */
    private String customer(double balance) {
        // The order matters: bindCard needs a registered user, and it also sets the trade
        // password, so each customer can pay with TRADE_PASS. The recharge flow then sets the
        // balance, so customer(1000) shows "1000.00" on the amount screen.
        String phone = registered();
        bindCard(phone, "6222020200112233");
        server.addFlow(server.userByPhone(phone), "recharge", balance, "充值", null);
        return phone;
    }

    /**
     * alert() asserts that an alert appears within the wait, so this fails the test when no dialog
     * shows. It serves both the risk warning and the low-balance dialog.
     */
    private void goOn() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The option detail once its product and odds are loaded. */
    private OptionDetailActivity detail() {
        OptionDetailActivity detail = front(OptionDetailActivity.class);
        // Each check idles the main looper 250 ms, more than the 200 ms delay, so the delayed odds
        // request actually fires. The screen counts as loaded once the remain field ends with "%".
        until("odds", () -> { // asked for 200 ms after the last change of term or level
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shown(detail.getWindow().getDecorView(), R.id.remain).endsWith("%");
        });
        return detail;
    }

    /** From the option detail to the amount screen with its limit and balance loaded. */
    private OptionDetailInputActivity input(OptionDetailActivity detail, String balance) {
        // Waits for both the limit hint and the balance, because they arrive separately and either
        // may come last.
        click(text(detail, "购买"));
        OptionDetailInputActivity input = front(OptionDetailInputActivity.class);
        until("limit and balance", () -> String.valueOf(((EditText) input.findViewById(R.id.input_money)).getHint()).startsWith("今日还可购买")
                && shown(input.getWindow().getDecorView(), R.id.amount).equals("账户余额:" + balance));
        return input;
    }

    @Test
    public void buyUpOptionPlacesOrder() throws Exception {
        // A balance of 1000 makes the later debit easy to check: 1000 − 100 = 900.
        String phone = customer(1000);
        MainActivity main = signIn(phone);
        View home = home(main);
        click(home.findViewById(R.id.up));
        // Added after tapping up but before the warning is accepted, so the product request made
        // by the detail screen fails.
        server.failing.add("GET /product/[^/]+");
        goOn(); // the risk warning
        // the odds fail, and so does a pull to retry: the spinner stops each time, and a later pull loads them
        OptionDetailActivity failing = front(OptionDetailActivity.class);
        until("odds failed", () -> "产品信息获取失败,下拉重试".equals(toast()));
        SwipeRefreshLayout swipe = failing.findViewById(R.id.swipe_refresh);
        // Counted before the pull so the wait below sees a new request reach the server, not the
        // earlier failure.
        int asked = calls("GET /product/[^/]+");
        HomeTest.pull(failing.getWindow().getDecorView());
        until("retry failed", () -> calls("GET /product/[^/]+") > asked && !swipe.isRefreshing());
        server.failing.clear();
        // With failing cleared, this second pull is the one that loads the odds.
        HomeTest.pull(failing.getWindow().getDecorView());
        OptionDetailActivity detail = detail();
        View d = detail.getWindow().getDecorView();
        // The expected offer comes straight from the server: the first one-day call offer of HXZS,
        // checked against the term, odds and strike labels.
        JsonObject offer = data(api("GET", "/products/HXZS", null, null)).getAsJsonObject("HXZS")
                .getAsJsonObject("call").getAsJsonArray("day1").get(0).getAsJsonObject();
        assertEquals("期限1天", shown(d, R.id.select_date));
        // %2d pads to two places, so a ratio of 8 gives " 8" before the suffix.
        assertEquals(String.format("%2d倍收益", offer.get("oddsRatio").getAsInt()), shown(d, R.id.select_odds));
        // %1.2f gives two decimals, so a strike of 0.5 shows as "0.50%".
        assertEquals(String.format("上涨%1.2f%%", offer.get("strikeLower").getAsFloat()), shown(d, R.id.forecast_result));
        OptionDetailInputActivity input = input(detail, "1000.00");
        assertEquals("今日还可购买5000元", ((EditText) input.findViewById(R.id.input_money)).getHint().toString());
        type(input, R.id.input_money, "100");
        // complete opens the PassFragment. Filling the grid's first EditText with the six digits
        // is the only input made, and the next line just waits for the order screen.
        click(input, R.id.complete);
        PassFragment pass = (PassFragment) input.getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG);
        ((EditText) ((GridPasswordView) pass.getView().findViewById(R.id.password)).getChildAt(0)).setText(TRADE_PASS);
        OrderDetailActivity order = front(OrderDetailActivity.class);
        View o = order.getWindow().getDecorView();
        until("order", () -> shown(o, R.id.out_money).equals("100元"));
        // The order is read back with the app's own token, using the id the order screen received
        // as its intent data.
        JsonObject placed = data(api("GET", "/trade/order/" + order.getIntent().getDataString(), null, User.getToken()))
                .getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(placed.get("pname").getAsString(), shown(o, R.id.select_product));
        // The offer id's second "-" part must equal the order's optionType.
        assertEquals(offer.get("id").getAsString().split("-")[1], placed.get("optionType").getAsString());
        assertEquals(900, server.userByPhone(phone).credit, 0.001);
        // the risk warning shows once per user
        order.onBackPressed();
        // Goes straight to detail() without goOn: the warning was already accepted for this user,
        // so no alert is expected.
        click(front(MainActivity.class).findViewById(R.id.down));
        OptionDetailActivity down = detail();
        assertEquals(R.id.guess_down, ((android.widget.RadioGroup) down.findViewById(R.id.group)).getCheckedRadioButtonId());
        // without the limit, an amount too long for any limit is refused
        server.failing.add("GET /product/.+/limit");
        click(text(down, "购买"));
        OptionDetailInputActivity noLimit = front(OptionDetailInputActivity.class);
        until("limit failed", () -> "购买信息获取失败".equals(toast()));
        // A 12-digit amount is refused with a toast, and no PassFragment is added.
        type(noLimit, R.id.input_money, "123456789012");
        click(noLimit, R.id.complete);
        assertEquals("多于最大购买金额", toast());
        assertNull(noLimit.getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG));
    }

    @Test
    public void closedSalesAndTooLittleBalance() throws Exception {
        // With a balance of 50, the later 100 order is 50 short.
        String phone = customer(50);
        // Saved so finally can restore it even when an assertion fails midway.
        long open = AppHost.serverTime;
        AppHost.serverTime = open + TO_CLOSE;
        try {
            MainActivity main = signIn(phone);
            View home = home(main);
            // The server's clock is past the sales window, so home has no odds; tapping shows the
            // closed toast and stays on MainActivity.
            click(home.findViewById(R.id.up)); // no odds at home
            assertEquals(CLOSED, toast());
            assertTrue(host.front() instanceof MainActivity);
            // Lets replies already on their way arrive before the clock goes back.
            idle(1000);
            AppHost.serverTime = open;
            HomeTest.pull(home);
            until("odds at home", () -> shown(home, R.id.up_ratio_text).endsWith("%"));
            idle(1000);
            // Home keeps the odds it loaded at opening time, so tapping down still shows the
            // warning, but the detail's own request finds none, toasts and returns to main.
            AppHost.serverTime = open + TO_CLOSE; // the home still holds the odds, the detail finds none
            // Clears the earlier closed toast so it cannot satisfy the next wait by itself.
            ShadowToast.reset();
            click(home.findViewById(R.id.down));
            goOn();
            until("detail closed", () -> CLOSED.equals(toast()) && host.front() instanceof MainActivity);
            idle(1000);
            AppHost.serverTime = open;
            click(home.findViewById(R.id.up));
            OptionDetailInputActivity input = input(detail(), "50.00");
            type(input, R.id.input_money, "100");
            click(input, R.id.complete);
            AlertDialog low = alert();
            // The shortfall is 100 − 50 = 50, the number the message must name.
            assertEquals("当前余额与您预期购买金额还差50元", ((TextView) low.findViewById(android.R.id.message)).getText().toString());
            // The password screen is not opened when the balance is too low.
            assertFalse(input.getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG) != null);
            // Accepting the low-balance dialog leads to recharging.
            goOn();
            front(RechargeActivity.class);
        } finally {
            AppHost.serverTime = open;
        }
    }

    @Test
    public void leaderboardShowsPeriodsAndOwnRank() {
        // The token is needed for the API purchase below.
        String phone = customer(1000), token = token(phone);
        JsonObject offer = data(api("GET", "/products/DY50", null, null)).getAsJsonObject("DY50")
                .getAsJsonObject("range").getAsJsonArray("day1").get(0).getAsJsonObject();
        // Buys 200 of the first one-day DY50 range offer through the API, passing its etag and the
        // trade password.
        api("POST", "/product/" + offer.get("id").getAsString() + "/buy", "etag=" + offer.get("etag").getAsString()
                + "&quantity=200&password=" + TRADE_PASS, token);
        long time = AppHost.serverTime;
        // Two days is 172,800,000 ms, enough for the order to settle and count on the boards.
        AppHost.serverTime += 2 * 24 * 3600000L; // the order has settled
        try {
            // first looked at while signed out, then signed in from the drawer: each period shows the own rank
            click(text(firstEnter(), "先随便看看"));
            MainActivity main = front(MainActivity.class);
            NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_2));
            host.settle();
            View rank = fragment(main, RankingListFragment.class).getView();
            ListView list = rank.findViewById(R.id.list);
            rank.findViewById(R.id.week).performClick();
            // The list has header or footer views, so the rows are counted on the wrapped adapter.
            until("week signed out", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
            // The user page while signed out leads to sign-in; setGesture then returns the same
            // MainActivity instance.
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_4));
            assertEquals(main, setGesture(signInToLockSetup(phone, PASS)));
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_2)); // back from the user page
            host.settle();
            Calendar previous = Calendar.getInstance();
            previous.add(Calendar.MONTH, -1);
            // The fourth pass repeats the month tab and picks spinner item 1, whose path is the
            // previous month as year then month in six digits.
            String[] paths = {"month", "week", "year", "month/" + new SimpleDateFormat("yyyyMM").format(previous.getTime())};
            int[] tabs = {R.id.month, R.id.week, R.id.year, R.id.month};
            for (int i = 0; i < paths.length; i++) {
                rank.findViewById(tabs[i]).performClick();
                if (i == 3) {
                    ((Spinner) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.app_bar)).getMenu()
                            .findItem(R.id.ranking_spinner).getActionView()).setSelection(1);
                }
                // The expected board is fetched with the same token; "me" is empty when the reply
                // has no own entry.
                JsonObject board = data(api("GET", "/leaderboard/" + paths[i], null, token));
                String me = board.has("me") ? board.getAsJsonObject("me").get("position").getAsString() : "";
                // Waits until the row count matches the board and the own position matches the
                // server.
                until(paths[i], () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == board.getAsJsonArray("board").size()
                        && shown(rank, R.id.user_position).equals(me));
                // The own-rank row is hidden exactly when the server gives no position.
                assertEquals(me.isEmpty() ? View.GONE : View.VISIBLE, rank.findViewById(R.id.user_ranking).getVisibility());
                // The settled order gives a rank in every current period; only the previous month
                // may lack one.
                assertTrue(i == 3 || !me.isEmpty());
            }
        } finally {
            AppHost.serverTime = time;
        }
    }
}
