// Stand-in for the media engine's MediaConstraints (the engine library is not rebuilt here):
// mandatory and optional key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** The value of a key, mandatory pairs first; null when neither list holds it. */
  String findValue(String key) {
    for (KeyValuePair pair : mandatory) {
      if (pair.getKey().equals(key)) {
        return pair.getValue();
      }
    }
    for (KeyValuePair pair : optional) {
      if (pair.getKey().equals(key)) {
        return pair.getValue();
      }
    }
    return null;
  }
}
