// Stand-in for the mini-program host program that loads the live plug-ins (not rebuilt here):
// only what the plug-ins use, the app id and the context the host runs in.
package com.syvonix.lib.applet.main.host;

import android.content.Context;

public class Host {
    private final Context context;
    private final String appId;

    public Host(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
