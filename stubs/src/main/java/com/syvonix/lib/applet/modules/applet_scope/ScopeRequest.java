// Stand-in for the host program's scope request (not rebuilt here): the scopes asked for at once.
package com.syvonix.lib.applet.modules.applet_scope;

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.List;

public class ScopeRequest {
    private final List<AppletScopeBean> scopes = new ArrayList<>();

    public void addScope(AppletScopeBean bean) {
        scopes.add(bean);
    }

    public List<AppletScopeBean> getScopes() {
        return scopes;
    }
}
