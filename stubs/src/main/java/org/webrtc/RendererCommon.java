// Stand-in for the media engine's RendererCommon (the engine library is not rebuilt here): the renderer
// events type and the conversions between android.graphics.Matrix (3x3) and a GL 4x4 matrix.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
  /** Draws frames with GL; the stand-in drawers hold no GL program. */
  public interface GlDrawer {
    /**
     * Only release is declared here; the library's GlDrawer also declares drawOes, drawRgb and
     * drawYuv.
     */
    void release();
  }

  /** Renderer callbacks; every caller passes none, so the stand-in renderers report nothing. */
  public interface RendererEvents {
  }

  /** A column-major 4x4 GL matrix with the 3x3 matrix's x, y and w rows and columns; z passes through. */
  public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
    float[] values = new float[9];
    matrix.getValues(values);
    return new float[] {
        values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
        values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
        0, 0, 1, 0,
        values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
    };
  }

  public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
    float[] values = {
        matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
        matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
        matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
    };
    Matrix matrix = new Matrix();
    matrix.setValues(values);
    return matrix;
  }
}
