/*
 * Stand-in for androidx.media3:media3-effect, which no registry here serves. It holds only what
 * the app calls and renders nothing: there is no frame processor behind it.
 */
package androidx.media3.effect;

import android.content.Context;

import androidx.media3.common.Effect;
import androidx.media3.common.VideoFrameProcessingException;

/** An effect drawn by an OpenGL shader program. */
public interface GlEffect extends Effect {
  GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
      throws VideoFrameProcessingException;

  default boolean isNoOp(int inputWidth, int inputHeight) {
    return false;
  }
}
