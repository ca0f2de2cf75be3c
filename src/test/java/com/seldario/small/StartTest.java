package com.seldario.small;

import com.seldario.small.data.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1, J2: the app starts, and a user signs in. */
public class StartTest extends AppTest {
    @Test
    public void firstLaunchShowsGuideThenFirstEnter() {
        firstEnter();
    }

    @Test
    public void signInSetsGestureAndShowsHome() {
        String phone = registered();
        MainActivity main = signIn(phone);
        assertTrue(User.isLogin());
        assertEquals(phone, User.getName());
        assertTrue(User.isGestureSeted());
    }
}
