// Stand-in for the host program's native-view interface (not rebuilt here): the answer channel of a control event.
package com.syvonix.lib.applet.interfaces;

import java.util.Map;

public interface INativeView {

    interface ICallback {
        void onSuccess(Map<String, Object> result);

        void onFail(Map<String, Object> result);
    }
}
