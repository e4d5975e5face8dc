package org.webrtc;

// Boxing helpers for native code.
class IntegerWrapper {
  @CalledByNative
  static Integer create(int i) {
    // Autoboxing, so this never returns null.
    return i;
  }

  @CalledByNative
  static int getIntValue(Integer i) {
    // A null argument throws NullPointerException here.
    return i.intValue();
  }
}
