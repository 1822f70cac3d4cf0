/*
 * Applies a one-pass GL video effect to SDR frames: each pixel is mixed up to 12% toward the
 * average of its four neighbours where it differs little from them, a small clamped high-pass term
 * is added, and the result is held within the neighbourhood min/max. The framework gets a Shader
 * from toGlShaderProgram, calls configure before drawFrame so the texel step is set, and frees the
 * program with release.
 */
package local.libretv.mobile.player;

import android.content.Context;
import android.opengl.GLES20;

import androidx.annotation.OptIn;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

@OptIn(markerClass = UnstableApi.class)
public final class DetailGlEffect implements GlEffect {
    @Override
    public GlShaderProgram toGlShaderProgram(Context c, boolean hdr) throws VideoFrameProcessingException {
        // HDR input is refused with an exception instead of being processed.
        if (hdr) throw new VideoFrameProcessingException("HDR detail enhancement is not validated");
        return new Shader();
    }
    /**
     * Always false, so the pass runs at every frame size.
     */
    @Override public boolean isNoOp(int w, int h) { return false; }

    private static final class Shader extends BaseGlShaderProgram {
        /**
         * Maps clip coordinates from -1..1 to texture coordinates 0..1, so x=-1 gives u=0 and x=1
         * gives u=1.
         */
        private static final String VERTEX = "attribute vec4 aFramePosition; varying vec2 vUv; void main(){gl_Position=aFramePosition;vUv=(aFramePosition.xy+1.0)*0.5;}";
        // Edge masked denoise + restrained high pass detail. The final clamp to the
        // neighbourhood min/max keeps the result from overshooting into halos.
        private static final String FRAGMENT = """
                precision highp float;uniform sampler2D uTex;uniform vec2 uStep;varying vec2 vUv;\
                void main(){vec4 c=texture2D(uTex,vUv);\
                vec3 n=texture2D(uTex,vUv+vec2(0.0,uStep.y)).rgb;vec3 s=texture2D(uTex,vUv-vec2(0.0,uStep.y)).rgb;\
                vec3 e=texture2D(uTex,vUv+vec2(uStep.x,0.0)).rgb;vec3 w=texture2D(uTex,vUv-vec2(uStep.x,0.0)).rgb;\
                vec3 avg=(n+s+e+w)*0.25;vec3 low=min(c.rgb,min(min(n,s),min(e,w))),high=max(c.rgb,max(max(n,s),max(e,w)));\
                float edge=length(c.rgb-avg);float denoise=(1.0-smoothstep(0.002,0.025,edge))*0.12;\
                vec3 clean=mix(c.rgb,avg,denoise);vec3 detail=clamp(clean-avg,vec3(-0.015),vec3(0.015))*0.12;\
                gl_FragColor=vec4(clamp(clean+detail,low,high),c.a);}""";
        private final GlProgram program;
        Shader() throws VideoFrameProcessingException {
            // Uses ordinary colour precision and a single output texture.
            super(false, 1);
            try {
                program = new GlProgram(VERTEX, FRAGMENT);
                program.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
        }
        @Override public Size configure(int w, int h) throws VideoFrameProcessingException {
            // One texel in UV units, so 1920x1080 gives 1/1920 and 1/1080 and the shader's
            // neighbour samples fall on adjacent pixels; the output keeps the input size.
            program.setFloatsUniform("uStep", new float[]{1f / w, 1f / h}); return new Size(w, h); }
        @Override public void drawFrame(int tex, long pts) throws VideoFrameProcessingException {
            // Binds the input texture to unit 0 and draws a four-vertex strip covering the frame;
            // GL errors are rethrown tagged with the frame's timestamp.
            try { program.use(); program.setSamplerTexIdUniform("uTex", tex, 0); program.bindAttributesAndUniforms(); GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); GlUtil.checkGlError(); }
            catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e, pts); }
        }
        /**
         * Base resources are released before the GL program is deleted.
         */
        @Override public void release() throws VideoFrameProcessingException { super.release(); try { program.delete(); } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); } }
    }
}
