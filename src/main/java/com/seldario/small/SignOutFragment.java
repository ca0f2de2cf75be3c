/*
 * Shows an OK/cancel confirmation. OK calls User.signOut and then MainActivity.toMain(true), while
 * cancel only dismisses the dialog.
 */
package com.seldario.small;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.seldario.small.data.User;

/**
 * Confirms signing out, then goes back to the main screen.
 */
public class SignOutFragment extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage("确定退出登录？");
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User.signOut is called before MainActivity.toMain, so the navigation starts only
                // after the sign-out call has returned.
                User.signOut();
                MainActivity.toMain(true);
            }
        });
        return dialog.create();
    }
}
