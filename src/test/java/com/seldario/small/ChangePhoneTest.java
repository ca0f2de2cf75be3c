/*
 * Both account-security journeys start from signIn and SecurityTest.account and tap a row found by
 * its label. Each checks that success signs the user out to the first-enter screen, and that the
 * server holds the new password or the new number.
 */
package com.seldario.small;

import android.view.View;
import android.widget.ViewSwitcher;

import com.seldario.small.data.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J13 change the login password, J14 change the phone number, from the account screen. */
public class ChangePhoneTest extends AppTest {

    private <T extends android.app.Activity> T open(String phone, String row, Class<T> type) {
        AccountActivity account = SecurityTest.account(this, signIn(phone));
        // Clicks the label's parent view, not the label itself.
        click((View) text(account, row).getParent());
        return front(type);
    }

    @Test
    public void changeLoginPasswordSignsOut() {
        String phone = registered();
        ChangePassActivity change = open(phone, "修改登录密码", ChangePassActivity.class);
        type(change, R.id.input_pass, PASS);
        type(change, R.id.input_new_pass, "newpass123");
        type(change, R.id.input_new_pass_again, "newpass123");
        click(change, R.id.complete);
        front(FirstEnterActivity.class);
        assertEquals("修改成功", toast());
        assertFalse(User.isLogin());
        // The new password gets a token, while the old one gets an error reply carrying 10103.
        assertTrue(api("POST", "/auth/login", "phonenum=" + phone + "&password=newpass123", null).contains("\"token\""));
        assertTrue(api("POST", "/auth/login", "phonenum=" + phone + "&password=" + PASS, null).contains("10103"));
        // Signing in with the new password confirms the app accepts it end to end.
        signInAgain(phone, "newpass123");
    }

    @Test
    public void changePhoneWithBothCodes() {
        String phone = registered(), next = newPhone();
        ChangePhoneActivity change = open(phone, "修改手机号", ChangePhoneActivity.class);
        // registered already left a code for this phone, so the wait below needs a code that
        // differs from it.
        String registerCode = server.lastCode(phone);
        click(change, R.id.verify_btn);
        until("code for the old number", () -> !registerCode.equals(server.lastCode(phone)));
        type(change, R.id.input_verify, server.lastCode(phone));
        click(change, R.id.check_btn);
        ViewSwitcher switcher = change.findViewById(R.id.switcher);
        // Page 1 appears only once the old number's code has been accepted.
        until("change token", () -> switcher.getDisplayedChild() == 1);
        type(change, R.id.input_new_phone, next);
        click(change, R.id.new_verify_btn);
        // lastCode(next) stays null until a code goes to the new number.
        until("code for the new number", () -> server.lastCode(next) != null);
        type(change, R.id.input_new_verify, server.lastCode(next));
        click(change, R.id.commit);
        front(FirstEnterActivity.class);
        assertEquals("手机号码修改成功，请重新登陆", toast());
        assertFalse(User.isLogin());
        // The account moved: the new number finds the user, and the old one finds none.
        assertTrue(server.userByPhone(next) != null);
        assertNull(server.userByPhone(phone));
    }
}
