/*
 * Resolves and loads the beauty and audio-mix native libraries through one lazily created shared
 * instance. getSoPath returns a bare library name when no directory is set, or a full lib<name>.so
 * path under the configured directory. loadSharedLibrary then loads that name or path and reports
 * a link failure as false instead of throwing.
 */
package com.qiniu.droid.rtc.utils;

import com.qiniu.droid.beauty.BeautyLibrary;

import java.io.File;

public class SharedLibraryNameHelper {

    public enum SoType {
        PL_SO_TYPE_BEAUTY,
        PL_SO_TYPE_AMIX,
    }

    /**
     * The holder class is initialized on the first getInstance() call, and class initialization
     * runs only once, so every caller gets the same instance.
     */
    private static class InstanceHolder {
        public static final SharedLibraryNameHelper INSTANCE = new SharedLibraryNameHelper();
    }
    
    /**
     * Null means libraries are looked up by name on the system library path.
     */
    private String libraryDir = null;

    private String beautyLibName = "qndroid_beauty";
    private String amixLibName = "qndroid_amix";

    public static SharedLibraryNameHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SharedLibraryNameHelper() {
    }

    /**
     * getSoPath reads this on every call, so it must be set before the load methods are called.
     */
    public void setLibraryDir(String libraryDir) {
        this.libraryDir = libraryDir;
    }

    public String getSoPath(SoType soType) {
        String res = null;
        switch (soType) {
            case PL_SO_TYPE_BEAUTY:
                // Example: with libraryDir "/data/libs" this gives
                // "/data/libs/libqndroid_beauty.so"; with null it gives "qndroid_beauty".
                res = (libraryDir == null) ? beautyLibName : (libraryDir + File.separator + "lib" + beautyLibName + ".so");
                break;
            case PL_SO_TYPE_AMIX:
                res = (libraryDir == null) ? amixLibName : (libraryDir + File.separator + "lib" + amixLibName + ".so");
                break;
            default:
                throw new IllegalArgumentException("cannot support the so type:" + soType);
        }
        return res;
    }

    /**
     * Only reads BeautyLibrary.available; report just controls whether a warning is logged when
     * the library is unavailable.
     */
    public static boolean checkBeautyAvailable(boolean report) {
        if (report && !BeautyLibrary.available) {
            Logger.warning("SharedLibraryNameHelper", "Beauty is not available");
        }
        return BeautyLibrary.available;
    }

    public boolean loadBeautyLibrary() {
        return loadSharedLibrary(getSoPath(SoType.PL_SO_TYPE_BEAUTY));
    }

    public boolean loadAmixLibrary() {
        return loadSharedLibrary(getSoPath(SoType.PL_SO_TYPE_AMIX));
    }

    // A name containing a path separator is loaded as a file, otherwise as a library name.
    private boolean loadSharedLibrary(String soName) {
        boolean res = false;
        if (soName != null) {
            try {
                Logger.info("SharedLibraryNameHelper", "Loading library: " + soName);
                if (soName.contains("/")) {
                    System.load(soName);
                } else {
                    System.loadLibrary(soName);
                }
                res = true;
            } catch (UnsatisfiedLinkError error) {
                res = false;
                Logger.warning("SharedLibraryNameHelper", "Load error:" + error.getMessage());
            }
        }
        return res;
    }
}
