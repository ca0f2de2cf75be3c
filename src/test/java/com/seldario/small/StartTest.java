package com.seldario.small;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.widget.RadioButton;

import com.seldario.small.data.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J1, J2, J25: the app starts, a user signs in, and back on the first screen leaves the app. */
public class StartTest extends AppTest {
    @Test
    public void firstLaunchShowsGuideThenFirstEnter() {
        firstEnter();
    }

    @Test
    public void signInSetsGestureAndShowsHome() {
        String phone = registered();
        // an account of an earlier login is still in the store, restored without its login time
        Application app = RuntimeEnvironment.getApplication();
        AccountManager.get(app).addAccountExplicitly(new Account(newPhone(), app.getPackageName()), null, null);
        MainActivity main = signIn(phone);
        assertTrue(User.isLogin());
        assertEquals(phone, User.getName());
        assertTrue(User.isGestureSeted());
        assertFalse(PreferenceData.getInstance().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", true));
        User.init(); // as the next start reads the store
        assertEquals(phone, User.getName());
    }

    /** Invalid phone, invalid password and a wrong password, then the simulated account signs in. */
    @Test
    public void signInFaultsThenSimulatedAccount() {
        String phone = registered();
        click(text(firstEnter(), "模拟账户登录"));
        SigninActivity signin = front(SigninActivity.class);
        assertTrue(((RadioButton) signin.findViewById(R.id.sign_in_unreal)).isChecked());
        type(signin, R.id.phone, "2" + phone.substring(1));
        type(signin, R.id.password, PASS);
        click(signin, R.id.sign_in);
        assertEquals(signin.getString(R.string.error_invalid_phone), toast());
        type(signin, R.id.phone, phone);
        type(signin, R.id.password, "abc");
        click(signin, R.id.sign_in);
        assertEquals(signin.getString(R.string.error_invalid_password), toast());
        type(signin, R.id.password, PASS + "x");
        click(signin, R.id.sign_in);
        until("failure toast", () -> "登录失败:手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(User.isLogin());
        assertSame(signin, host.front());
        type(signin, R.id.password, PASS);
        click(signin, R.id.sign_in);
        front(LockSetupActivity.class);
        assertEquals(phone, User.getName());
        assertTrue(PreferenceData.getInstance().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false));
    }

    @Test
    public void backOnFirstEnterLeavesTheApp() {
        FirstEnterActivity first = firstEnter();
        first.onBackPressed();
        assertNull(host.front());
    }
}
