// Stand-in for the media engine's SessionDescription (the engine library is not rebuilt here):
// an SDP text with its type.
package org.webrtc;

public class SessionDescription {
  /**
   * Lacks the library's PRANSWER and ROLLBACK types.
   */
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
