// Stand-in for the outside native beauty library, which is not rebuilt here: its native code is
// absent, so the library reports itself as not available.
package com.qiniu.droid.beauty;

public class BeautyLibrary {
    public static boolean available = false;
}
