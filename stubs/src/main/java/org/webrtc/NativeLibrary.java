// Stand-in for the media engine's NativeLibrary (the engine library is not rebuilt here): records the
// library name it is asked to initialize; like every stand-in, it loads no native library.
package org.webrtc;

public class NativeLibrary {
  private static String libraryName;

  /** The engine's loader, which would call System.loadLibrary. */
  public static class DefaultLoader {
    public DefaultLoader() {
    }
  }

  public static synchronized void initialize(DefaultLoader loader, String libName) {
    libraryName = libName;
  }
}
