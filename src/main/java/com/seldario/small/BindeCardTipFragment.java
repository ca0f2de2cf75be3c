/*
 * Shows an alert saying a bank card must be bound before recharge, withdrawal or purchase. Cancel
 * just closes it, and the positive button starts BindCardActivity from the host activity.
 */
package com.seldario.small;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * Says a bank card must be bound and offers to bind one.
 */
public class BindeCardTipFragment extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("未绑定银行卡");
        builder.setMessage("充值、提现和购买前需要先绑定银行卡");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(getActivity(), BindCardActivity.class);
                // SINGLE_TOP reuses a BindCardActivity already on top rather than stacking a
                // second one, as BaseActivity.gotoActivity does.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        return builder.create();
    }
}
