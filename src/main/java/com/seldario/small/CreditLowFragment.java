/*
 * Builds an alert whose message shows the int passed under ARG_BALANCE in the increase color. It
 * has a cancel button and a button that opens RechargeActivity.
 */
package com.seldario.small;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class CreditLowFragment extends AppCompatDialogFragment {
    /**
     * Arguments key for the shown amount; Bundle.getInt gives 0 when the key is absent, so the
     * message then reads 0.
     */
    public static final String ARG_BALANCE = "com.seldario.small.ARG_BALANCE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("账户余额不足");
        final int balance = getArguments().getInt(ARG_BALANCE);
        final SpannableString message = new SpannableString(String.format("当前余额与您预期购买金额还差%d元", balance));
        // The fixed text before %d is 14 characters, so the span covers the number but not the
        // final 元. For 250 the message is 18 characters long and indices 14 to 17 (exclusive)
        // color "250".
        message.setSpan(new ForegroundColorSpan(IApplication.increaseColor()), 14, message.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(getActivity(), RechargeActivity.class);
                // SINGLE_TOP reuses a RechargeActivity already at the top instead of stacking
                // another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        return builder.create();
    }
}
