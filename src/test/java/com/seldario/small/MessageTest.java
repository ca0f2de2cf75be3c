/*
 * Drives the message list end to end against the stub server. It sends system messages to a fresh
 * user, signs in and opens the list from the drawer, then pages the list. It opens one message in
 * the web view and polls the API until the server counts that message as read.
 */
package com.seldario.small;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: system messages with paging; one opened in the web view and marked read. */
public class MessageTest extends AppTest {
    @Test
    public void messagesPageOpenAndMarkRead() {
        String phone = registered();
        // Twenty-six messages are one more than the 25 the first page holds, so the oldest can
        // only arrive with the second page.
        for (int i = 1; i <= 26; i++) {
            api("POST", "/console/sendmsg/", "type=system&to=" + phone + "&title=消息" + i + "&body=<p>正文" + i + "</p>", null);
        }
        MainActivity main = signIn(phone);
        shadowOf(main).clickMenuItem(R.id.nav_tips);
        MessageListActivity messages = front(MessageListActivity.class);
        ListView list = messages.findViewById(R.id.list);
        until("first page", () -> list.getCount() == 25 && list.getChildCount() > 0);
        // Newest first: the top row is the last message sent.
        assertEquals("消息26", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        TradeListTest.drag(list);
        until("second page", () -> list.getCount() == 26);

        // Row 1 is the second newest, message 25, which the web view title, body and read flags
        // below all expect.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        WebviewActivity web = front(WebviewActivity.class);
        assertEquals("消息25", web.getTitle().toString());
        assertEquals("<p>正文25</p>", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
        String token = token(phone);
        // Opening one of 26 unread messages must leave 25 unread; the count is polled because the
        // mark may land after the screen opens.
        until("marked read", () -> data(api("GET", "/msg/system?page=1", null, token)).get("unread").getAsInt() == 25);
        JsonArray read = data(api("GET", "/msg/system?page=1", null, token)).getAsJsonArray("messages");
        assertTrue(read.get(1).getAsJsonObject().get("read").getAsBoolean());
        assertFalse(read.get(0).getAsJsonObject().get("read").getAsBoolean());
    }
}
