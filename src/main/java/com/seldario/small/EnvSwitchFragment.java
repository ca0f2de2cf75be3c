/*
 * Asks whether to switch between the real and simulated account, with the message chosen from the
 * stored ENVIRONMENT_SIMULATION flag. On OK it calls toggleEnv on the host activity, which must be
 * a MainActivity because of the cast.
 */
package com.seldario.small;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

public class EnvSwitchFragment extends AppCompatDialogFragment{
    public EnvSwitchFragment() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                getActivity());
        // A missing preference counts as real, so the dialog then offers the switch to simulated.
        if (PreferenceData.getInstance().getSp().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false)) {
            dialog.setMessage("切换到真实账户");
        } else {
            dialog.setMessage("切换到模拟账户");
        }
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).toggleEnv();
            }
        });
        return dialog.create();
    }
}
