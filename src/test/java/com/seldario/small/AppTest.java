package com.seldario.small;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.gesturelock.LockPatternView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldario.host.AppHost;
import com.seldario.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

/** Runs the app through AppHost, as a user would, against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASS = "abc12345";
    public static final String TRADE_PASS = "135790";
    private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000) * 10000);
    protected AppHost host;
    protected ApiServer server;

    @Before
    public void startHost() {
        host = new AppHost();
        server = AppHost.server();
        server.calls.clear();
    }

    @After
    public void closeHost() {
        host.close();
        server.failing.clear();
    }

    /** How many times the app asked the server for a call that matches ("GET /market/history/.*"). */
    protected int calls(String pattern) {
        synchronized (server.calls) {
            return (int) server.calls.stream().filter(c -> c.matches(pattern)).count();
        }
    }

    protected static String newPhone() {
        return String.format("139%08d", phones.incrementAndGet());
    }

    /** Waits until an activity of the type is in front and returns it. */
    protected <T extends Activity> T front(Class<T> type) {
        host.waitFor(() -> type.isInstance(host.front()));
        return host.front(type);
    }

    protected void until(String what, java.util.function.BooleanSupplier condition) {
        assertTrue("waited for " + what, host.waitFor(condition));
    }

    /** Lets the app run a while, so that answers on their way come in (before the server's clock moves). */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        host.waitFor(() -> System.currentTimeMillis() > end);
    }

    protected void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    protected void click(View v) {
        assertTrue("clickable " + v, v.performClick());
        host.settle();
    }

    protected String toast() {
        host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The alert dialog showing on top: not simply the latest dialog, since the home screen also
     * opens and at once closes an empty popup when its unread messages arrive.
     */
    protected AlertDialog alert() {
        until("an alert dialog", () -> shownAlert() != null);
        return shownAlert();
    }

    private static AlertDialog shownAlert() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    /** Draws a gesture through the cells (0..8, row by row) with touch events. */
    protected void draw(LockPatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        host.settle();
    }

    /** Calls the server replacement directly (for the state a job starts from or leaves behind). */
    protected static String api(String method, String path, String form, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("com.seldario.small.server") + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Token " + token);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A user registered on the server with an SMS code; returns the phone. */
    protected String registered() {
        return registered(newPhone());
    }

    protected String registered(String phone) {
        api("POST", "/sms/register/" + phone + "/send", "", null);
        api("POST", "/auth/register", "phonenum=" + phone + "&password1=" + PASS + "&password2=" + PASS
                + "&code=" + server.lastCode(phone), null);
        return phone;
    }

    /** Launches the app, taps through the guide and returns the first-enter screen. */
    protected FirstEnterActivity firstEnter() {
        host.launch();
        GuideActivity guide = front(GuideActivity.class);
        ViewGroup pager = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            click(pager.getChildAt(0));
        }
        return front(FirstEnterActivity.class);
    }

    /** The visible view showing exactly this text. */
    protected View text(Activity a, String text) {
        View found = find(a.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text + " in " + AppHost.texts(a.getWindow().getDecorView()), found != null);
        return found;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Signs a registered user in through the app (real account); returns the gesture setup that follows. */
    protected LockSetupActivity signInToLockSetup(String phone) {
        click(text(firstEnter(), "真实账户登录"));
        return signInToLockSetup(phone, PASS);
    }

    /** Fills in the sign-in screen in front; returns the gesture setup that follows. */
    protected LockSetupActivity signInToLockSetup(String phone, String pass) {
        SigninActivity signin = front(SigninActivity.class);
        type(signin, R.id.phone, phone);
        type(signin, R.id.password, pass);
        click(signin, R.id.sign_in);
        return front(LockSetupActivity.class);
    }

    /** Signs a registered user in through the app (real account) and sets the gesture 0-1-2-5. */
    protected MainActivity signIn(String phone) {
        return setGesture(signInToLockSetup(phone));
    }

    /** Draws the gesture 0-1-2-5 twice on the setup screen; returns the main screen that follows. */
    protected MainActivity setGesture(LockSetupActivity setup) {
        LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
        draw(pattern, GESTURE);
        draw(pattern, GESTURE);
        return front(MainActivity.class);
    }

    /** After a sign-out, signs in again from the first-enter screen: back on home, with MainActivity in front. */
    protected void signInAgain(String phone, String pass) {
        click(text(front(FirstEnterActivity.class), "真实账户登录"));
        home(setGesture(signInToLockSetup(phone, pass)));
        host.front(MainActivity.class);
    }

    /** Opens the drawer's user page and waits for its summary. */
    UserFragment userPage(MainActivity main) {
        android.support.design.widget.NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_4));
        UserFragment user = fragment(main, UserFragment.class);
        View refresh = user.getView().findViewById(R.id.swipe_refresh);
        until("user summary", () -> !((android.support.v4.widget.SwipeRefreshLayout) refresh).isRefreshing());
        return user;
    }

    static <T extends android.support.v4.app.Fragment> T fragment(MainActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the home page shows the markets; returns its view. */
    View home(MainActivity main) {
        View home = fragment(main, MainFragment.class).getView();
        until("home data", () -> shown(home, R.id.real_text).matches("[\\d.]+"));
        return home;
    }

    static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Asks for an SMS code with the screen's code button and types it in. */
    void code(Activity a, String phone) {
        TextView button = a.findViewById(R.id.code_btn);
        click(button);
        until("code sent", () -> !button.isClickable());
        type(a, R.id.input_code, server.lastCode(phone));
    }

    /** A server reply as a whole. */
    static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** The "data" of a server reply. */
    static JsonObject data(String reply) {
        return json(reply).getAsJsonObject("data");
    }

    static String uuid(String reply) {
        return data(reply).get("uuid").getAsString();
    }

    /** A token of the user's own, from the server's sign-in. */
    static String token(String phone) {
        return json(api("POST", "/auth/login", "phonenum=" + phone + "&password=" + PASS, null)).get("token").getAsString();
    }

    /** Sets the trade password through the API; returns the user's token. */
    String tradePass(String phone) {
        String token = token(phone);
        api("POST", "/sms/trade/send", "", token);
        api("POST", "/trade/user/password", "code=" + server.lastCode(phone) + "&password1=" + TRADE_PASS
                + "&password2=" + TRADE_PASS, token);
        return token;
    }

    /** Also opens the pay account and binds the card through the API; returns the user's token. */
    String bindCard(String phone, String card) {
        String token = tradePass(phone);
        api("POST", "/acct/pnr/open", "uuid=" + uuid(api("GET", "/acct/pnr/sendopensms", null, token))
                + "&name=张三&certid=110101199001011234&smscode=" + server.lastCode(phone), token);
        String uuid = uuid(api("POST", "/acct/pnr/setcard", "card_no=" + card + "&card_prov=44&card_area=4403&bank_id=CMB"
                + "&card_mobile=" + phone + "&password=" + TRADE_PASS, token));
        api("GET", "/acct/pnr/waitcard?uuid=" + uuid, null, token);
        return token;
    }

    public static final int[] GESTURE = {0, 1, 2, 5};
}
