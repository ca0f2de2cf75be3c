/*
 * Calls the remaining DataRequester methods against the stub server and checks their parsed
 * replies. Server state is set up with direct api calls. The app's requests post their replies to
 * a test Bus built with ThreadEnforcer.ANY, and Receiver keeps the latest reply per class, so get
 * can wait for and take each request's reply in turn.
 */
package com.seldario.small;

import com.seldario.small.data.BaseResponse;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseMarked;
import com.seldario.small.data.ResponseRechargeHistory;
import com.seldario.small.data.ResponseWithdrawFirst;
import com.seldario.small.data.ResponseWithdrawHistory;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J26: the API client's remaining calls reach the server and come back parsed. */
public class ApiClientTest extends AppTest {
    private static final String CONSOLE_TO = "13800000000"; // DataRequester.systemMsg's recipient

    @Test
    public void remainingCallsReachServerAndParse() {
        String phone = registered(), token = bindCard(phone, "6225880000001234");
        // The recharge uuid and the first SMS code are captured before the resend, so the test can
        // show that the resend keeps the uuid but issues a new code.
        String recharge = uuid(api("GET", "/acct/recharge/sendsms", null, token)), firstCode = server.lastCode(phone);
        signIn(phone);
        Receiver r = new Receiver();
        Bus bus = new Bus(ThreadEnforcer.ANY);
        bus.register(r);
        DataRequester api = DataRequester.getInstance();

        assertEquals(recharge, r.get(api.rechargeResend(bus, recharge), ResponseWithdrawFirst.class).data.uuid);
        assertNotEquals(firstCode, server.lastCode(phone));
        api("POST", "/acct/recharge/recharge", "uuid=" + recharge + "&smscode=" + server.lastCode(phone)
                + "&password=" + TRADE_PASS + "&amount=100", token);
        // After a 100 recharge and a 30 withdrawal, the first entry of each history is checked:
        // the 100.00 recharge as succeeded and the 30.00 withdrawal as still processing.
        api("POST", "/acct/withdraw/withdraw", "password=" + TRADE_PASS + "&amount=30", token);
        ResponseRechargeHistory.RechargeHistoryItem in = r.get(api.rechargeHistory(bus), ResponseRechargeHistory.class).data.get(0);
        assertEquals("100.00 充值成功 6225 **** **** 1234", in.amount + " " + in.statusName + " " + in.accNo);
        ResponseWithdrawHistory.WithdrawHistoryItem out = r.get(api.withdrawHistory(bus), ResponseWithdrawHistory.class).data.get(0);
        assertEquals("30.00 处理中", out.amount + " " + out.statusName);

        String popup = data(api("POST", "/console/sendmsg/", "type=popup&to=" + phone + "&title=公告&body=b", null))
                .get("id").getAsString();
        assertTrue(r.get(api.markPopupRead(bus, popup), ResponseMarked.class).data.read);
        assertEquals(0, data(api("GET", "/msg/unread", null, token)).getAsJsonArray("popup").size());

        // The system message goes to a fixed recipient that is registered only if the server does
        // not know it yet, so the title carries nanoTime to tell this run's message from earlier
        // ones.
        if (server.userByPhone(CONSOLE_TO) == null) {
            registered(CONSOLE_TO);
        }
        String title = "系统维护" + System.nanoTime();
        assertEquals(title, r.get(api.systemMsg(bus, title, "今晚维护"), ResponseMarked.class).data.title);
        assertEquals(title, data(api("GET", "/msg/system?page=1", null, token(CONSOLE_TO)))
                .getAsJsonArray("messages").get(0).getAsJsonObject().get("title").getAsString());

        // The app's own token is saved before signOutAll, so both it and the token from setup can
        // be checked for the 10301 reply afterwards.
        String appToken = User.getToken();
        api.signOutAll(bus);
        until("all tokens dropped", () -> api("GET", "/acct/user", null, token).contains("10301"));
        assertTrue(api("GET", "/acct/user", null, appToken).contains("10301"));
    }

    /** Keeps the last reply of each type that the bus hands over. */
    public class Receiver {
        private final Map<Class<?>, BaseResponse<?>> got = new HashMap<>();

        @Subscribe public void on(ResponseWithdrawFirst e) { got.put(e.getClass(), e); }
        @Subscribe public void on(ResponseRechargeHistory e) { got.put(e.getClass(), e); }
        @Subscribe public void on(ResponseWithdrawHistory e) { got.put(e.getClass(), e); }
        @Subscribe public void on(ResponseMarked e) { got.put(e.getClass(), e); }

        /** Waits for the reply of the request just sent, checks it succeeded and takes it. */
        <T extends BaseResponse<?>> T get(Object request, Class<T> type) {
            until(type.getSimpleName(), () -> got.containsKey(type));
            // Removing the reply after taking it means the next get for the same type waits for a
            // new reply.
            T reply = type.cast(got.remove(type));
            assertTrue(reply.toString(), reply.isSuccess());
            return reply;
        }
    }
}
