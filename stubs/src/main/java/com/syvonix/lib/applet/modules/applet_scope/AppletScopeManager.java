// Stand-in for the host program's scope manager (not rebuilt here): keeps each app's granted and refused
// scopes in its preferences and answers requests from them; it shows no dialog.
package com.syvonix.lib.applet.modules.applet_scope;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppletScopeManager {

    /** Answers a request; the beans of the request then hold the user's choice. */
    public interface ScopeCallback {
        void onScopeResult();
    }

    private final SharedPreferences preferences;

    public AppletScopeManager(Context context, String appId) {
        preferences = context.getSharedPreferences("applet_scope_" + appId, Context.MODE_PRIVATE);
    }

    /** Records the user's choice for a scope of this app (what the host's dialog would do). */
    public void setScope(String scope, boolean isAllow) {
        preferences.edit().putBoolean(scope, isAllow).commit();
    }

    /** A scope the user never decided on counts as refused. */
    public void requestScope(Host host, ScopeRequest request, ScopeCallback callback) {
        for (AppletScopeBean bean : request.getScopes()) {
            bean.setAllow(preferences.getBoolean(bean.getScope(), false));
        }
        callback.onScopeResult();
    }

    public List<AppletScopeBean> getAppletScopeList(boolean onlyAllowed) {
        List<AppletScopeBean> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            boolean isAllow = Boolean.TRUE.equals(entry.getValue());
            if (isAllow || !onlyAllowed) {
                list.add(new AppletScopeBean(entry.getKey(), isAllow));
            }
        }
        return list;
    }
}
