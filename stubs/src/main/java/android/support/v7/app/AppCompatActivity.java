// Stand-in for the support library's AppCompatActivity, which is served only as an AAR: a thin layer over the
// platform Activity, whose members the program uses as they are.
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity here; the support library's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
