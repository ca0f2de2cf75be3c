/*
 * Checks features reached from a signed-in user's screens. The rule and help entries must each
 * open the web view with a fixed title and page URL. The environment item must toggle between the
 * real and simulated account, with the switchEnv helper driving its confirm dialog. Both tests
 * read results from whichever activity is in front.
 */
package com.seldario.small;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldario.host.AppHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J22 help and rule pages, J23 switching between the real and the simulated account. */
public class MiscTest extends AppTest {
    @Test
    public void helpAndRulePagesShowTheirUrls() {
        MainActivity main = signIn(registered());
        click(main, R.id.explain);
        WebviewActivity rule = front(WebviewActivity.class);
        assertEquals("产品规则", rule.getTitle().toString());
        assertEquals("http://h5.example:8880/h5/cpsm.html", url(rule));
        // Backs out of the rule page and returns to the user page before the help menu item is
        // clicked.
        rule.onBackPressed();
        userPage(front(MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.menu_help);
        WebviewActivity help = front(WebviewActivity.class);
        assertEquals("使用帮助", help.getTitle().toString());
        assertEquals("http://h5.example:8880/h5/help.html", url(help));
    }

    @Test
    public void switchToSimulationShowsBadgeAndBlocksAccountScreens() {
        MainActivity main = signIn(registered());
        // After switching to simulation, the same drawer item offers the way back to the real
        // account.
        assertEquals("切换真实账户", switchEnv(main, "切换到模拟账户").getMenu().findItem(R.id.nav_7).getTitle().toString());
        // Takes the main screen that is in front after the switch, as the helper does, instead of
        // keeping the old reference.
        main = front(MainActivity.class);
        assertEquals(R.id.app_bar, ((View) text(main, "模拟").getParent()).getId());
        click(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_title));
        AccountActivity account = front(AccountActivity.class);
        text(account, "模拟");
        // In simulation the change-login-password row opens nothing; it only toasts the prompt to
        // switch to the real account.
        click((View) text(account, "修改登录密码").getParent());
        assertEquals(account.getString(R.string.switch_real), toast());
        front(AccountActivity.class).onBackPressed();
        switchEnv(front(MainActivity.class), "切换到真实账户");
        assertFalse(AppHost.texts(front(MainActivity.class).findViewById(R.id.app_bar)).contains("模拟"));
    }

    /** Drawer item nav_7, then OK on the dialog that offers the given switch. */
    private NavigationView switchEnv(MainActivity main, String offer) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer listener directly instead of opening the drawer, then settles so the
        // confirm dialog is showing before it is read.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_7));
        host.settle();
        AlertDialog dialog = alert();
        assertEquals(offer, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("切换成功", toast());
        // Returns the drawer of the MainActivity in front after the switch, not of the one passed
        // in.
        return front(MainActivity.class).findViewById(R.id.nav_view);
    }

    private static String url(WebviewActivity web) {
        // Reads the URL recorded by Robolectric's shadow of the WebView.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
