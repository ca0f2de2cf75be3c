// Stand-in for the crash-report SDK: registering sends nothing off the machine; crashes go to the
// default handler as before.
package com.pgyersdk.crash;

import android.content.Context;

public final class PgyCrashManager {
    private PgyCrashManager() {
    }

    public static void register(Context context) {
    }
}
