/*
 * Stand-in for androidx.media3:media3-effect, which no registry here serves. ExoPlayer's
 * setVideoEffects looks this factory up by name before it accepts effects; the stand-in renders
 * nothing: there is no frame processor behind it.
 */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessor;

/** The video graph for a single input stream. */
public final class SingleInputVideoGraph {
  private SingleInputVideoGraph() {}

  /** Looked up by ExoPlayer with this constructor. */
  public static final class Factory {
    public Factory(VideoFrameProcessor.Factory videoFrameProcessorFactory) {}
  }
}
