/*
 * Walks sign-up through the UI against the stub server, which records each SMS code it sends so
 * the test can type it back. The requestCode helper enters the phone, asks for a code and waits
 * for the countdown. Each test then checks that the server holds a user after a successful sign-up
 * and none after a refused one.
 */
package com.seldario.small;

import android.widget.TextView;

import com.seldario.small.data.User;
import com.seldario.stubs.server.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: sign up from the sign-in and first-enter menus with an SMS code. */
public class SignupTest extends AppTest {
    @Test
    public void signUpFromSignInMenuThenOneGestureSetup() {
        String phone = newPhone();
        click(text(firstEnter(), "真实账户登录"));
        shadowOf(front(SigninActivity.class)).clickMenuItem(R.id.menu_signup);
        SignupActivity signup = requestCode(phone);
        type(signup, R.id.input_pass, PASS);
        // A repeat password that does not match must be rejected on the screen, before any account
        // exists on the server.
        type(signup, R.id.input_pass_again, PASS + "x");
        type(signup, R.id.input_verify, server.lastCode(phone));
        click(signup, R.id.complete);
        assertEquals(signup.getString(R.string.error_incorrect_passagain), toast());
        assertNull(server.userByPhone(phone));
        type(signup, R.id.input_pass_again, PASS);
        click(signup, R.id.complete);
        // The success toast follows the server reply, hence the wait.
        until("signed up", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // the sign-in screen beneath takes the sign-up's intent and goes on to one gesture setup
        setGesture(front(LockSetupActivity.class)); // ends with MainActivity in front, or fails
        assertTrue(User.isLogin());
        assertEquals(phone, User.getName());
        ApiServer.UserRec u = server.userByPhone(phone);
        assertNotNull(u);
        assertEquals(PASS, u.password);
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        String phone = newPhone();
        shadowOf(firstEnter()).clickMenuItem(R.id.menu_signup);
        SignupActivity signup = requestCode(phone);
        String code = server.lastCode(phone);
        type(signup, R.id.input_pass, PASS);
        type(signup, R.id.input_pass_again, PASS);
        // Picks whichever of two codes differs from the real one, so the typed code is wrong
        // whatever the server sent.
        type(signup, R.id.input_verify, code.equals("111111") ? "222222" : "111111");
        click(signup, R.id.complete);
        until("refused", () -> "注册失败:验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.userByPhone(phone));
        assertFalse(User.isLogin());
        assertSame(signup, host.front());
    }

    /** Asks for a code on the sign-up screen: the button counts down. */
    private SignupActivity requestCode(String phone) {
        SignupActivity signup = front(SignupActivity.class);
        type(signup, R.id.input_phone, phone);
        click(signup, R.id.code_btn);
        TextView codeBtn = signup.findViewById(R.id.code_btn);
        // The button text must match 重新发送(Ns) for a number N while the countdown runs, and the
        // button stays unclickable meanwhile.
        until("countdown", () -> codeBtn.getText().toString().matches("重新发送\\(\\d+s\\)"));
        assertFalse(codeBtn.isClickable());
        assertNotNull(server.lastCode(phone));
        return signup;
    }
}
