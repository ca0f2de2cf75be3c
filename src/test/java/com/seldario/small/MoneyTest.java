/*
 * Exercises the recharge, withdraw and capital flow screens against the stub server. Each test
 * checks what the screens show and also the balances the server records. The first three tests
 * start from withCard, which binds a card, seeds the balance as one recharge flow and signs in. It
 * then waits until the app has loaded that card before any money screen opens. Dialog and toast
 * texts are used to tell success from refusal.
 */
package com.seldario.small;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.seldario.host.AppHost;
import com.seldario.small.data.User;
import com.seldario.stubs.server.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17, J18, J19: recharge, withdraw and the capital flow; an empty amount and a wrong trade password. */
public class MoneyTest extends AppTest {
    @Test
    public void rechargeRaisesTheBalance() {
        String phone = registered();
        View page = withCard(phone, 0);
        click(page.findViewById(R.id.recharge_btn));
        RechargeActivity recharge = front(RechargeActivity.class);
        // The bound card is shown masked, with only its first and last four digits visible.
        assertEquals("6225 **** **** 5678", shown(recharge.getWindow().getDecorView(), R.id.card_number));
        code(recharge, phone);
        type(recharge, R.id.input_money, "50");
        type(recharge, R.id.input_pass, TRADE_PASS);
        click(recharge, R.id.complete);
        // The success dialog appears only after the server replies, so the test polls for it
        // instead of reading it at once.
        until("recharged", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().startsWith("[充值成功"));
        // Starting from a zero balance, a recharge of 50 must leave the server credit at exactly
        // 50.
        assertEquals(50.0, server.userByPhone(phone).credit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        front(MainActivity.class);
        // Once the dialog is closed, the user page must come to show the new balance with two
        // decimals.
        until("balance shown", () -> "50.00".equals(shown(page, R.id.account_balance)));
    }

    @Test
    public void withdrawShowsFeeAndPends() {
        String phone = registered();
        View page = withCard(phone, 100);
        click(page.findViewById(R.id.withdraw_btn));
        WithdrawActivity withdraw = front(WithdrawActivity.class);
        View root = withdraw.getWindow().getDecorView();
        until("available", () -> "可提现金额100.00元".equals(shown(root, R.id.avaliable_money)));
        type(withdraw, R.id.input_money, "30.50");
        // Runs main-looper work delayed by up to one second after typing, before the fee line is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("fee", () -> "当月还可免手续费提现3次".equals(shown(root, R.id.withdraw_fee)));
        type(withdraw, R.id.input_pass, TRADE_PASS);
        click(withdraw, R.id.complete);
        // Submitting rewrites the amount field, so the typed 30.50 comes back as 30.5.
        assertEquals("30.5", shown(root, R.id.input_money));
        until("pending", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().startsWith("[已发起提现申请"));
        ApiServer.UserRec u = server.userByPhone(phone);
        // Withdrawing 30.5 of 100 leaves 69.5 available, while the total stays at 100.
        assertEquals(69.5, u.credit, 0);
        assertEquals(100.0, u.total, 0);
    }

    @Test
    public void emptyAmountAndWrongTradePasswordChangeNothing() {
        String phone = registered();
        View page = withCard(phone, 100);
        click(page.findViewById(R.id.recharge_btn));
        RechargeActivity recharge = front(RechargeActivity.class);
        // Submitting with no amount is refused with a toast before any code or password is asked
        // for.
        click(recharge, R.id.complete);
        assertEquals("请输入充值金额", toast());
        code(recharge, phone);
        type(recharge, R.id.input_money, "50");
        // A wrong trade password; its refusal arrives with the server reply, so the toast below is
        // polled for.
        type(recharge, R.id.input_pass, "999999");
        click(recharge, R.id.complete);
        until("refused", () -> "支付密码错误".equals(toast()));
        recharge.onBackPressed();

        click(userPage(front(MainActivity.class)).getView().findViewById(R.id.withdraw_btn));
        WithdrawActivity withdraw = front(WithdrawActivity.class);
        click(withdraw, R.id.complete);
        assertEquals("请输入提现金额", toast());
        type(withdraw, R.id.input_money, "30");
        type(withdraw, R.id.input_pass, "999999");
        click(withdraw, R.id.complete);
        // Besides the toast, the withdraw screen must still be in front after the refusal.
        until("refused", () -> "支付密码错误".equals(toast()) && host.front() == withdraw);
        // Neither refused attempt changed the seeded balance of 100.
        assertEquals(100.0, server.userByPhone(phone).credit, 0);
    }

    @Test
    public void capitalFlowPagesByCategoryAndShowsAnItem() {
        String phone = registered();
        ApiServer.UserRec u = server.userByPhone(phone);
        // Twenty-six recharge flows with amounts 1 to 26 and order ids R1 to R26 make one more
        // than a full first page.
        for (int i = 1; i <= 26; i++) {
            server.addFlow(u, "recharge", i, "充值", "R" + i);
        }
        View page = userPage(signIn(phone)).getView();
        click(page.findViewById(R.id.capital_detail));
        CapitalListActivity capital = front(CapitalListActivity.class);
        ListView list = capital.findViewById(R.id.list);
        // The adapter counts one extra footer row, so a first page of 25 items gives a count of
        // 26.
        until("first page", () -> list.getAdapter().getCount() >= 25 + 1);
        // Selecting row 24, the last item of the first page, is what must bring in the next page.
        list.setSelection(24); // scrolled to the end of the page
        until("second page", () -> list.getAdapter().getCount() == 26 + 1);
        // With 26 items loaded, position 26 is the footer row, and clicking it must leave the list
        // in front.
        list.performItemClick(null, 26, 26); // the footer row opens nothing
        assertSame(capital, host.front());

        Spinner category = capital.findViewById(R.id.category);
        // Category 2 shows withdrawals; there are none here, so only the empty summary text
        // appears.
        category.setSelection(2);
        until("no withdrawals", () -> "您还没有进行过提现".equals(shown(capital.getWindow().getDecorView(), R.id.capital_summary)));
        category.setSelection(1);
        until("recharges", () -> list.getAdapter().getCount() >= 25 + 1);
        // Row 0 is the newest recharge, R26 with amount 26.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CapitalListItemActivity item = front(CapitalListItemActivity.class);
        View root = item.getWindow().getDecorView();
        assertEquals("充值金额 +26 R26", shown(root, R.id.type_text) + " " + shown(root, R.id.money) + " " + shown(root, R.id.order_id));
    }

    /** A user with a card bound and this balance, signed in, on the user page once the card is known. */
    private View withCard(String phone, double balance) {
        bindCard(phone, AccountTest.CARD);
        server.addFlow(server.userByPhone(phone), "recharge", balance, "充值", null);
        View page = userPage(signIn(phone)).getView();
        // Waits until the app's cached bound card belongs to this phone, so the screens opened
        // next read this user's card.
        until("card known", () -> User.isCardBinded() && phone.equals(User.bindedCard.data.phonenum));
        return page;
    }

    private static String dialogTexts() {
        // Joins every text in the latest dialog's window into one list string, which the callers
        // match by its opening bracket and first words.
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }
}
