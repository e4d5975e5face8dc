// Stand-in for the media engine's Size (the engine library is not rebuilt here): a width and height.
package org.webrtc;

/**
 * No equals or hashCode, unlike the library's Size.
 */
public class Size {
  public int width;
  public int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
