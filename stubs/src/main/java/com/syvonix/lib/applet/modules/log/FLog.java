// Stand-in for the host program's logger (not rebuilt here): writes to android.util.Log.
package com.syvonix.lib.applet.modules.log;

import android.util.Log;

public final class FLog {
    private FLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
