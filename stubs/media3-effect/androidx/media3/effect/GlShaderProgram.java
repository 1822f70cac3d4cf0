/*
 * Stand-in for androidx.media3:media3-effect, which no registry here serves. It holds only what
 * the app calls and renders nothing: there is no frame processor behind it.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

/** A shader program that a GlEffect hands to the frame processor. */
public interface GlShaderProgram {
  void release() throws VideoFrameProcessingException;
}
