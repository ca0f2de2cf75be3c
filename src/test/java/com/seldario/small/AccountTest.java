/*
 * Robolectric tests that drive the account screens against the stub ApiServer through the AppTest
 * helpers. Each test sets up server-side state with direct api calls wherever the UI is not under
 * test. It then clicks through the activities and checks both what they show and what the server
 * recorded. The helpers at the end wrap the trade-password form, opening AccountActivity from the
 * user page menu, list-dialog picks and finding a labelled row.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meiqia.meiqiasdk.util.ChatStandInActivity;
import com.seldario.host.AppHost;
import com.seldario.stubs.server.ApiServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J11, J12, J15, J16: the user page, the account screen, the pay account and bank card, the trade password. */
public class AccountTest extends AppTest {
    /**
     * A 16-digit card number; its first four and last four digits are what the masked form checked
     * later keeps.
     */
    static final String CARD = "6225880012345678";

    @Test
    public void userPageShowsSummaryAndGatesMoneyOnCard() {
        String phone = registered();
        String token = tradePass(phone);
        // A 200 recharge flow and a purchase of quantity 10 set up what the page should show: the
        // 190.00 balance is 200 minus the 10 spent, plus one holding and one trade today.
        server.addFlow(server.userByPhone(phone), "recharge", 200, "充值", null);
        JsonObject offer = data(api("GET", "/products/HXZS", null, null)).getAsJsonObject("HXZS")
                .getAsJsonObject("call").getAsJsonArray("day1").get(0).getAsJsonObject();
        api("POST", "/product/" + offer.get("id").getAsString() + "/buy", "etag=" + offer.get("etag").getAsString()
                + "&quantity=10&password=" + TRADE_PASS, token);
        View page = userPage(signIn(phone)).getView();
        until("summary", () -> "190.00".equals(shown(page, R.id.account_balance)));
        assertEquals("1", shown(page, R.id.order_holding));
        assertEquals("共购买1次,赢0次,赢率0.00%", shown(page, R.id.guess_state));
        ViewGroup today = page.findViewById(R.id.trade_today);
        assertEquals(1, today.getChildCount());
        assertEquals("10", shown(today.getChildAt(0), R.id.money));

        // With the simulation flag on, withdraw is refused with a toast. The flag is turned back
        // off so that the recharge click reaches the card check.
        PreferenceData.getInstance().edit().putBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", true).commit();
        click(page.findViewById(R.id.withdraw_btn));
        assertEquals("请切换到真实账户", toast());
        PreferenceData.getInstance().edit().putBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false).commit();
        // no card: the tip; its OK opens BindCardActivity, which opens the pay account first (error 50010)
        click(page.findViewById(R.id.recharge_btn));
        AlertDialog tip = alert();
        assertEquals("充值、提现和购买前需要先绑定银行卡", ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        front(SignUpPayAccountActivity.class);
    }

    @Test
    public void accountScreenShowsStatesChatAndAbout() {
        String phone = registered();
        bindCard(phone, CARD);
        AccountActivity account = account(signIn(phone));
        // The states come from server replies, so the test waits until both labels are filled
        // rather than asserting at once.
        until("states", () -> "已绑定".equals(shown(account.getWindow().getDecorView(), R.id.band_state))
                && "重置".equals(shown(account.getWindow().getDecorView(), R.id.pwd_state)));
        assertTrue(AppHost.texts(account.getWindow().getDecorView()).contains(phone));
        click(row(account, "在线客服"));
        Activity chat = front(ChatStandInActivity.class);
        // The chat screen's first text must carry the signed-in phone as the visitor name.
        assertTrue(AppHost.texts(chat.getWindow().getDecorView()).get(0).contains("访客: " + phone));
        chat.onBackPressed();
        click(row(front(AccountActivity.class), "关于"));
        AboutActivity about = front(AboutActivity.class);
        text(about, "版本号：0.0.18");
        click(text(about, "许可协议"));
        WebviewActivity web = front(WebviewActivity.class);
        assertEquals("许可协议", web.getTitle());
        assertEquals("http://h5.example:8880/h5/xkxy.html", web.getIntent().getDataString());
    }

    @Test
    public void bindCardFromScratchThenViewAndUnbindIt() {
        String phone = registered();
        AccountActivity account = account(signIn(phone));
        until("no trade password", () -> "未设置".equals(shown(account.getWindow().getDecorView(), R.id.pwd_state)));
        // Registered before the click so that it is already in effect when the card flow starts.
        // It is cleared once a retry has been seen.
        server.failing.add("GET /acct/pnr/codes"); // the card screen can't load the bank list at first
        click(row(account, "银行卡"));
        // With no trade password yet, the bank card row leads to the password form, titled for
        // setting rather than resetting.
        SetTradePassActivity set = front(SetTradePassActivity.class);
        assertEquals("设置支付密码", set.getTitle());
        setTradePass(set, phone, TRADE_PASS);

        SignUpPayAccountActivity pay = front(SignUpPayAccountActivity.class);
        assertEquals(TRADE_PASS, server.userByPhone(phone).tradePassword);
        code(pay, phone);
        click(pay, R.id.next);
        // The second step is a fragment tagged pay_second inside the same activity, so its views
        // are reached through the fragment manager.
        View second = pay.getSupportFragmentManager().findFragmentByTag("pay_second").getView();
        ((EditText) second.findViewById(R.id.input_real_name)).setText("张三");
        ((EditText) second.findViewById(R.id.input_id)).setText("110101199001011234");
        click(second.findViewById(R.id.next));

        BindCardActivity bind = front(BindCardActivity.class);
        assertEquals("张三", server.userByPhone(phone).realName);
        // the bank list fails at first: the pickers wait for a retry that succeeds
        until("a retry of the bank list", () -> calls("GET /acct/pnr/codes") >= 2);
        click(bind, R.id.input_name);
        server.failing.clear();
        // The spinner stopping means the list arrived after the failures were cleared; only then
        // are the pickers clicked again.
        until("bank list", () -> !((SwipeRefreshLayout) bind.findViewById(R.id.swipe_refresh)).isRefreshing());
        click(bind, R.id.input_name);
        // Province first, then city, matching the two dialogs of the address picker.
        pick("广东");
        pick("深圳市");
        click(bind, R.id.input_id);
        pick("招商银行");
        type(bind, R.id.input_bank, CARD);
        type(bind, R.id.input_phone, phone);
        click(text(bind, "完成"));
        View pass = bind.getSupportFragmentManager().findFragmentByTag(PassFragment.FRAGMENT_TAG).getView();
        ((EditText) ((ViewGroup) pass.findViewById(R.id.password)).getChildAt(0)).setText(TRADE_PASS);
        // the provider's page opens; the card arrives while waiting, and the account screen is back
        until("card bound", () -> host.front() == account
                && "已绑定".equals(shown(account.getWindow().getDecorView(), R.id.band_state)));
        // The server's record is checked in one joined string, so a failure shows all three values
        // together.
        ApiServer.Card card = server.userByPhone(phone).card;
        assertEquals(CARD + " CMB 4403", card.no + " " + card.bankId + " " + card.areaCode);

        click(row(account, "银行卡"));
        BindedCardActivity binded = front(BindedCardActivity.class);
        // The bound card is shown masked, with only the first and last four digits left.
        assertEquals("6225 **** **** 5678", shown(binded.getWindow().getDecorView(), R.id.card_number));
        assertEquals("招商银行", shown(binded.getWindow().getDecorView(), R.id.bank_name));
        click(text(binded, "更换银行卡"));
        UnbindCardActivity unbind = front(UnbindCardActivity.class);
        code(unbind, phone);
        click(unbind, R.id.unbind);
        front(BindCardActivity.class);
        // Unbinding returns to BindCardActivity and removes the card from the server's record.
        assertNull(server.userByPhone(phone).card);
    }

    @Test
    public void resetTradePassword() {
        String phone = registered();
        tradePass(phone);
        AccountActivity account = account(signIn(phone));
        until("trade password set", () -> "重置".equals(shown(account.getWindow().getDecorView(), R.id.pwd_state)));
        click(row(account, "交易密码"));
        SetTradePassActivity set = front(SetTradePassActivity.class);
        // With a trade password already set, the same form opens in reset mode.
        assertEquals("重置支付密码", set.getTitle());
        setTradePass(set, phone, "246802");
        assertEquals("支付密码重置成功", toast());
        assertEquals("246802", server.userByPhone(phone).tradePassword);
    }

    /**
     * Runs the form in order. It requests a code and waits until the password field is enabled,
     * which marks the code as sent. It then types the server's last code and the password twice,
     * and waits for the form to finish.
     */
    private void setTradePass(SetTradePassActivity set, String phone, String pass) {
        click(set, R.id.code_btn);
        until("code sent", () -> set.findViewById(R.id.input_trade_pass).isEnabled());
        type(set, R.id.input_code, server.lastCode(phone));
        type(set, R.id.input_trade_pass, pass);
        type(set, R.id.input_trade_pass_again, pass);
        click(set, R.id.complete);
        until("trade password saved", set::isFinishing);
    }

    /** The user page's menu: account settings. */
    AccountActivity account(MainActivity main) {
        userPage(main);
        shadowOf(main).clickMenuItem(R.id.menu_account);
        return front(AccountActivity.class);
    }

    /** Picks an item from the list dialog in front. */
    void pick(String item) {
        // Compares each adapter item's text with the label and clicks the first match by position;
        // the test fails if nothing matches.
        ListView list = alert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        fail("no " + item + " to pick");
    }

    /** The row that holds this label. */
    View row(Activity a, String label) {
        // Assumes that the label's direct parent is the whole clickable row.
        return (View) text(a, label).getParent();
    }
}
