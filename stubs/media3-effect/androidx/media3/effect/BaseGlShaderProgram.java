/*
 * Stand-in for androidx.media3:media3-effect, which no registry here serves. It holds only what
 * the app calls and renders nothing: there is no frame processor behind it.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

/** Base of shader programs that draw one output frame for each input frame. */
public abstract class BaseGlShaderProgram implements GlShaderProgram {
  protected BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {}

  public abstract Size configure(int inputWidth, int inputHeight)
      throws VideoFrameProcessingException;

  public abstract void drawFrame(int inputTexId, long presentationTimeUs)
      throws VideoFrameProcessingException;

  @Override
  public void release() throws VideoFrameProcessingException {}
}
