/*
 * Checks the gesture lock, sign-out, an expired session and how the session token is stored.
 * Shared helpers turn cell indexes into the stored pattern string, open the account screen from
 * the drawer header and sign out through the drawer's confirm dialog. The tests drive the UI and
 * then read User state, shared preferences and the stub server's API to confirm each step.
 */
package com.seldario.small;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gesturelock.LockPatternView;
import com.seldario.small.data.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J5 gesture lock, J24 sign-out and stale session, the token kept encrypted and sent back. */
public class SecurityTest extends AppTest {

    static String gesture(int... cells) {
        List<LockPatternView.Cell> list = new ArrayList<>();
        for (int c : cells) {
            // Cells are numbered 0 to 8 row by row on a 3 by 3 grid. For example, cell 5 becomes
            // row 1, column 2, and cell 7 becomes row 2, column 1.
            list.add(new LockPatternView.Cell(c / 3, c % 3));
        }
        return LockPatternView.patternToString(list);
    }

    /** Opens the account screen as the user does: the name in the drawer header. */
    static AccountActivity account(AppTest t, MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        t.click(nav.getHeaderView(0).findViewById(R.id.nav_header_title));
        return t.front(AccountActivity.class);
    }

    private static String state(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.state_text)).getText().toString();
    }

    @Test
    public void gestureLocksAfterIdleUnlocksAndChanges() {
        MainActivity main = signIn(registered());
        assertEquals(gesture(GESTURE), User.getGesture());

        // Moving the last interaction back by 300001 ms makes the next touch find the app idle,
        // and that touch must bring up the lock screen.
        IApplication.lastInteractionTime -= 300001;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        LockActivity lock = front(LockActivity.class);
        // A wrong pattern must keep this same lock screen in front and show an error.
        draw(lock.findViewById(R.id.lock_pattern), 3, 4, 5, 8);
        assertEquals("手势密码错误", state(lock));
        assertTrue(front(LockActivity.class) == lock);
        draw(lock.findViewById(R.id.lock_pattern), GESTURE);
        main = front(MainActivity.class);

        AccountActivity account = account(this, main);
        click((android.view.View) text(account, "修改手势密码").getParent());
        ChangeGestureActivity change = front(ChangeGestureActivity.class);
        LockPatternView pattern = change.findViewById(R.id.lock_pattern);
        // Drawing the current gesture first confirms it; the screen then asks for the new pattern,
        // which is drawn twice.
        draw(pattern, GESTURE);
        assertEquals("请绘制手势密码", state(change));
        draw(pattern, 2, 4, 6, 7);
        draw(pattern, 2, 4, 6, 7);
        front(AccountActivity.class);
        // The stored gesture is now the new pattern.
        assertEquals(gesture(2, 4, 6, 7), User.getGesture());
    }

    @Test
    public void shortGestureRefusedTokenEncryptedAndSentBack() {
        String phone = registered();
        LockSetupActivity setup = signInToLockSetup(phone);
        LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
        // Three cells are too few, so the setup screen stays and asks for at least four.
        draw(pattern, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", state(setup));
        draw(pattern, GESTURE);
        assertEquals("请再次绘制手势密码", state(setup));
        draw(pattern, GESTURE);
        MainActivity main = front(MainActivity.class);

        String token = User.getToken();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE)
                .getString("com.seldario.small.TOKEN", null);
        assertTrue(token != null && stored != null);
        // The stored value must not contain the token in plain form.
        assertFalse(stored.contains(token));
        // the app's own authorised call: the account screen shows the trade-password state
        AccountActivity account = account(this, main);
        until("summary", () -> "未设置".equals(((TextView) account.findViewById(R.id.pwd_state)).getText().toString()));
    }

    private FirstEnterActivity signOut(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Like switchEnv, this selects the logout item through the listener and then accepts the
        // confirm dialog.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        host.settle();
        AlertDialog dialog = alert();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return front(FirstEnterActivity.class);
    }

    @Test
    public void signOutFromDrawerThenInAgain() {
        String phone = registered();
        MainActivity main = signIn(phone);
        String token = User.getToken();
        signOut(main);
        assertFalse(User.isLogin());
        // The old token must now be rejected by the server, seen as code 10301 in the response.
        until("server session closed", () -> api("GET", "/page/me", null, token).contains("10301"));
        signInAgain(phone, PASS);
        // looking around after a sign-out leaves the main screen, logged out
        click(text(signOut(front(MainActivity.class)), "先随便看看"));
        host.front(MainActivity.class);
        assertFalse(User.isLogin());
    }

    @Test
    public void staleSessionSignsOutToMain() {
        String phone = registered();
        MainActivity main = signIn(phone);
        // Ends all sessions on the server, so the app still holds a token the server no longer
        // accepts.
        api("GET", "/auth/logout/all", null, User.getToken());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opening the account screen now needs the dead session; the app must drop the login and
        // show the first-enter screen.
        click(nav.getHeaderView(0).findViewById(R.id.nav_header_title));
        front(FirstEnterActivity.class);
        assertFalse(User.isLogin());
        signInAgain(phone, PASS);
    }
}
