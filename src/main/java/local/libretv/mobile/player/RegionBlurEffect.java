/*
 * Supplies a Media3 GlEffect whose shader blurs pixels inside one rectangle along a single axis
 * and passes all other pixels through. Each instance makes one pass, so a two-dimensional blur
 * takes a horizontal and a vertical instance. configure() sets the region, step and feather
 * uniforms from the frame size. drawFrame() then draws a full-screen quad that samples the input
 * texture.
 */
package local.libretv.mobile.player;

import android.content.Context;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/** Blurs one rectangle inside a Media3 OpenGL effect chain, along one axis.
 * HDR input is rejected with an exception. */
public final class RegionBlurEffect implements GlEffect {
    /**
     * Maps the clip-space quad from −1..1 to texture coordinates 0..1.
     */
    public static final String VERTEX =
            "attribute vec4 aFramePosition;varying vec2 vUv;"
          + "void main(){gl_Position=aFramePosition;vUv=(aFramePosition.xy+1.0)*0.5;}";
    /**
     * Takes 21 samples weighted by exp(−i²/50) and clamps them to the region, so content outside
     * it does not bleed in. Pixels on or outside the edge are copied unchanged. Inside, the blur
     * fades in with smoothstep over the feather distance. uRegion holds the lower corner in xy and
     * the size in zw.
     */
    public static final String FRAGMENT =
            "precision highp float;uniform sampler2D uTex;uniform vec4 uRegion;uniform vec2 uStep;uniform vec2 uFeather;varying vec2 vUv;"
          + "void main(){vec4 c=texture2D(uTex,vUv);vec2 lo=uRegion.xy;vec2 hi=lo+uRegion.zw;"
          + "if(vUv.x<=lo.x||vUv.x>=hi.x||vUv.y<=lo.y||vUv.y>=hi.y){gl_FragColor=c;return;}"
          + "vec3 sum=vec3(0.0);float total=0.0;for(int i=-10;i<=10;i++){float w=exp(-float(i*i)/50.0);"
          + "vec2 p=clamp(vUv+float(i)*uStep,lo,hi);sum+=texture2D(uTex,p).rgb*w;total+=w;}"
          + "vec2 edge=min(vUv-lo,hi-vUv);vec2 fade=smoothstep(vec2(0.0),uFeather,edge);"
          + "gl_FragColor=vec4(mix(c.rgb,sum/total,fade.x*fade.y),c.a);}";

    private final AdCleanupRegion region;
    private final boolean horizontal;

    public RegionBlurEffect(AdCleanupRegion region, boolean horizontal) {
        if (region == null) throw new IllegalArgumentException("Missing region");
        this.region = region;
        this.horizontal = horizontal;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
            throws VideoFrameProcessingException {
        if (useHdr) throw new VideoFrameProcessingException(
                "Local blur does not process HDR; use the UI cover fallback");
        return new Shader(region, horizontal);
    }

    @Override
    public boolean isNoOp(int inputWidth, int inputHeight) { return false; }

    private static final class Shader extends BaseGlShaderProgram {
        private final AdCleanupRegion region;
        private final boolean horizontal;
        private final GlProgram program;

        Shader(AdCleanupRegion region, boolean horizontal)
                throws VideoFrameProcessingException {
            // Uses standard-precision color and a single output texture.
            super(false, 1);
            this.region = region;
            this.horizontal = horizontal;
            try {
                program = new GlProgram(VERTEX, FRAGMENT);
                program.setBufferAttribute("aFramePosition",
                        GlUtil.getNormalizedCoordinateBounds(),
                        GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
            } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e);
            }
        }

        @Override
        public Size configure(int width, int height)
                throws VideoFrameProcessingException {
            if (width <= 0 || height <= 0)
                throw new VideoFrameProcessingException("Invalid video size");
            program.setFloatsUniform("uRegion", region.glBounds());
            // The step is a tenth of the radius in texture units, so the outermost tap covers
            // radius pixels. For example, radius 20 and width 1000 give a step of 0.002 and a
            // reach of 0.02.
            program.setFloatsUniform("uStep", horizontal
                    ? new float[]{region.radius / (width * 10f), 0f}
                    : new float[]{0f, region.radius / (height * 10f)});
            // The feather is three pixels, reduced to a quarter of the region's extent when the
            // region is small.
            program.setFloatsUniform("uFeather", new float[]{
                    Math.min(3f / width, region.width / 4f),
                    Math.min(3f / height, region.height / 4f)});
            return new Size(width, height);
        }

        @Override
        public void drawFrame(int textureId, long presentationTimeUs)
                throws VideoFrameProcessingException {
            try {
                program.use();
                program.setSamplerTexIdUniform("uTex", textureId, 0);
                program.bindAttributesAndUniforms();
                // Four vertices over the normalized bounds form a strip covering the whole output.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError();
            } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e, presentationTimeUs);
            }
        }

        @Override
        public void release() throws VideoFrameProcessingException {
            // The base resources are released before the program is deleted, and a deletion
            // failure is reported as a processing exception.
            super.release();
            try { program.delete(); } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e);
            }
        }
    }
}
