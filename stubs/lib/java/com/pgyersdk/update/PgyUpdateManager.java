// Stand-in for the update-check SDK: registering checks no server, so no update is ever offered.
package com.pgyersdk.update;

import android.app.Activity;

public final class PgyUpdateManager {
    private PgyUpdateManager() {
    }

    public static void register(Activity activity) {
    }
}
