/*
 * Stand-in for androidx.media3:media3-effect, which no registry here serves. It holds only what
 * the app calls and renders nothing: there is no frame processor behind it.
 */
package androidx.media3.effect;

import android.content.Context;

import androidx.media3.common.VideoFrameProcessingException;

/** Lanczos scaling of each frame to fit within a size. */
public final class LanczosResample implements GlEffect {
  private LanczosResample() {}

  public static LanczosResample scaleToFit(int width, int height) {
    return new LanczosResample();
  }

  @Override
  public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
      throws VideoFrameProcessingException {
    throw new VideoFrameProcessingException("The media3-effect stand-in renders nothing");
  }
}
