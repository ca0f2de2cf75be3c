/*
 * Resets a password through the forget screen reached from sign-in. An unregistered number is
 * refused first, then the real number gets a code, and the new password is checked both in the
 * server state and through the login API.
 */
package com.seldario.small;

import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4: reset a forgotten password from the sign-in screen, after a code asked for an unknown phone. */
public class ForgetPassTest extends AppTest {
    @Test
    public void resetPasswordWithSmsCode() {
        String phone = registered();
        click(text(firstEnter(), "真实账户登录"));
        click(front(SigninActivity.class), R.id.forget_pwd);
        ForgetPassActivity forget = front(ForgetPassActivity.class);
        TextView codeBtn = forget.findViewById(R.id.code_btn);
        // newPhone was never registered, so the code request is refused and the button stays
        // clickable, with no countdown.
        type(forget, R.id.input_phone, newPhone());
        click(codeBtn);
        until("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码获取失败"));
        assertTrue(codeBtn.isClickable());
        type(forget, R.id.input_phone, phone);
        click(codeBtn);
        // The countdown label shows the code was sent.
        until("countdown", () -> codeBtn.getText().toString().matches("重新发送\\(\\d+s\\)"));
        type(forget, R.id.input_verify, server.lastCode(phone));
        click(forget, R.id.next);
        ViewSwitcher switcher = forget.findViewById(R.id.switcher);
        // Checked right after the click, because click settles the host.
        assertEquals(1, switcher.getDisplayedChild());
        String newPass = "newpass99";
        type(forget, R.id.input_pass, newPass);
        type(forget, R.id.input_pass_again, newPass);
        click(forget, R.id.commit);
        until("reset", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful reset leaves the user signed in and moves on to gesture setup.
        front(LockSetupActivity.class);
        // The server replacement keeps the password as entered, so it can be compared directly.
        assertEquals(newPass, server.userByPhone(phone).password);
        assertTrue(api("POST", "/auth/login", "phonenum=" + phone + "&password=" + newPass, null).contains("\"token\""));
        assertTrue(api("POST", "/auth/login", "phonenum=" + phone + "&password=" + PASS, null).contains("10103"));
    }
}
