// Stand-in for the media engine's Size (the engine library is not rebuilt here): a width and height.
package org.webrtc;

public class Size {
  public int width;
  public int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Size)) {
      return false;
    }
    Size size = (Size) other;
    return width == size.width && height == size.height;
  }

  @Override
  public int hashCode() {
    return 1 + 65537 * width + height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
