package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Leaves the app: started in a cleared task, it finishes at once, so no screen of the app stays.
 */
public class FinishActivity extends Activity {

    public static void exit() {
        Intent intent = new Intent(IApplication.getContext(), FinishActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        IApplication.getContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
