// Stand-in for androidx.core's ContextCompat, which is served only as an AAR: the one call the code makes,
// over the platform's Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    private ContextCompat() {
    }

    /**
     * There is no null check here, while androidx's ContextCompat throws for a null permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
