package com.seldario.small;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * The risk warning before a purchase. Going on calls back the fragment it was made from.
 */
public class RiskWarningFragment extends AppCompatDialogFragment {

    /**
     * The fragment must implement OnContinueListener and be in the same FragmentManager the
     * dialog is shown in.
     */
    public static RiskWarningFragment from(Fragment fragment) {
        RiskWarningFragment warning = new RiskWarningFragment();
        warning.setTargetFragment(fragment, 0);
        return warning;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("风险提示");
        builder.setMessage("期权交易有风险，购买后可能损失全部投入金额，请根据自身承受能力谨慎购买。");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OnContinueListener) getTargetFragment()).onContinue();
            }
        });
        return builder.create();
    }

    public interface OnContinueListener {
        void onContinue();
    }
}
