// Stand-in for the host program's scope entry (not rebuilt here): a scope name and whether the user allowed it.
package com.syvonix.lib.applet.modules.applet_scope.bean;

public class AppletScopeBean {
    private static final String[] SCOPES = {"scope.record", "scope.camera"};

    private final String scope;
    private boolean isAllow;

    public AppletScopeBean(String scope, boolean isAllow) {
        this.scope = scope;
        this.isAllow = isAllow;
    }

    /** A bean for a known scope name, not yet allowed; null for an unknown name. */
    public static AppletScopeBean getBean(String scope) {
        for (String known : SCOPES) {
            if (known.equals(scope)) {
                return new AppletScopeBean(scope, false);
            }
        }
        return null;
    }

    public String getScope() {
        return scope;
    }

    public boolean isAllow() {
        return isAllow;
    }

    public void setAllow(boolean allow) {
        isAllow = allow;
    }
}
