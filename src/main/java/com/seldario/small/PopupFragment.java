/*
 * Dialog that pages through a list of messages one at a time. from() stores the list as JSON in
 * the arguments, and onCreate parses it back. Each button press shows the next message; the button
 * reads "下一条" until the last message, then shows OK and closes the dialog on the next press.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seldario.small.data.ResponseMessage;

import java.util.ArrayList;

public class PopupFragment extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView title;
    private TextView body;
    private TextView btn;

    private ArrayList<ResponseMessage.Message> msg;
    /**
     * Index of the next message to show; after updateMessage it equals the number of messages
     * shown so far.
     */
    private int position = 0;

    public static PopupFragment from(ArrayList<ResponseMessage.Message> data) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        // Stored as a JSON string so the list fits in the arguments bundle.
        args.putString(Extra.DATA, new Gson().toJson(data));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msg = new Gson().fromJson(getArguments().getString(Extra.DATA), new TypeToken<ArrayList<ResponseMessage.Message>>() {
        }.getType());
        // An empty list dismisses the dialog at once.
        if (msg.isEmpty())
            dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_popup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Reset so a recreated view starts again from the first message.
        position = 0;
        title = (TextView) view.findViewById(R.id.title);
        body = (TextView) view.findViewById(R.id.body);
        btn = (TextView) view.findViewById(R.id.btn);
        btn.setOnClickListener(this);
        updateMessage();
    }

    private void updateMessage() {
        if (!msg.isEmpty()) {
            ResponseMessage.Message message = msg.get(position++);
            title.setText(message.title);
            body.setText(message.body);
            // With three messages, showing the third leaves position at 3, which equals the size,
            // so the button reads OK and the next click dismisses.
            if (position == msg.size()) {
                btn.setText(android.R.string.ok);
            } else {
                btn.setText("下一条");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (position == msg.size()) {
            dismiss();
        } else {
            updateMessage();
        }
    }
}
