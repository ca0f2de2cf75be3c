// Stand-in for the chat SDK's conversation screen: shows who is asking (customized id and client
// info); no chat server is reached.
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

public class ChatStandInActivity extends Activity {
    static final String EXTRA_CUSTOMIZED_ID = "com.meiqia.meiqiasdk.CUSTOMIZED_ID";
    static final String EXTRA_CLIENT_INFO = "com.meiqia.meiqiasdk.CLIENT_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("在线客服");
        String id = getIntent().getStringExtra(EXTRA_CUSTOMIZED_ID);
        // Unlike the SDK's conversation screen, nothing here connects to a chat service; the
        // visitor data is only listed as text.
        StringBuilder text = new StringBuilder("访客: ").append(id == null ? "匿名访客" : id);
        Map<?, ?> info = (Map<?, ?>) getIntent().getSerializableExtra(EXTRA_CLIENT_INFO);
        if (info != null) {
            for (Map.Entry<?, ?> entry : info.entrySet()) {
                text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        TextView view = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(text);
        setContentView(view);
    }
}
