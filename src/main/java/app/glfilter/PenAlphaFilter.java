/*
 * Draws brush strokes as indexed triangles. Each pixel outputs the original image with an alpha
 * taken from the brush mask and from how far the effect image differs from the original.
 * setTextures stores the original, effect and mask ids and draws. onPreDraw binds these to units
 * 0, 1 and 2 and sets penAlpha, and drawArrays issues glDrawElements only after setIndices has
 * supplied indices. The original and effect are sampled at screen position, and the mask at the
 * per-vertex texcoord.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 画笔渲染
 */
public class PenAlphaFilter extends ShaderTune {

    private int textureLocation;
    private int effectTextureLocation;
    private int penAlphaLocation;
    private int maskTextureLocation;
    private int effectTextureId;
    private int textureId;

    /**
     * The default stroke strength is 0.1, sent to penAlpha on every draw.
     */
    private float penAlpha = 1.0f / 10;

    private int maskTextureId;

    private ShortBuffer indexBuffer;

    private short[] indices;

    public PenAlphaFilter(Context context) {
        super(context, null, null);
        vertexSource = "attribute vec4 position;"
                + "attribute vec2 texcoord;\n"
                + "varying vec2 v_texcoord;\n"
                + "varying vec2 v_texcoordInput;\n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    v_texcoordInput = (position.xy + 1.0) / 2.0;\n"
                + "    v_texcoord = texcoord;\n"
                + "}";

        // Alpha is penAlpha × mask × (3 + 0.05 / colour distance), clamped to 0..1, so smaller
        // differences raise it. For example, penAlpha 0.1, mask 1 and a colour distance of 0.5
        // give 0.1 × 3.1 = 0.31.
        fragmentSource = "precision highp float;" + "\n"
                + "varying vec2 v_texcoord;\n"
                + "varying vec2 v_texcoordInput;\n"
                + "uniform sampler2D texture;\n"
                + "uniform sampler2D effectTexture;\n"
                + "uniform sampler2D maskTexture;\n"
                + "uniform float penAlpha;\n"
                + "void main()\n"
                + "{\n"
                + "     vec3 orig = texture2D(texture, v_texcoordInput).rgb;\n"
                + "     vec3 curr = texture2D(effectTexture, v_texcoordInput).rgb;\n"
                + "     float pen = texture2D(maskTexture,v_texcoord).r;\n"
                + "     vec3 diff = curr - orig;\n"
                + "     float dm = ( dot(diff, diff ) );\n"
                + "     float alpha = clamp((penAlpha * pen * (3.0+0.05/sqrt(dm))), 0.0, 1.0);\n"
                + "     gl_FragColor = vec4( orig, alpha );\n"
                + "}";
    }

    /**
     * @param textureId        原图
     * @param effectTextureId  效果图
     * @param maskTextureId    笔刷纹理Id
     * @param positionBuffer   顶点坐标buffer
     * @param texCoordinateBuffer 纹理坐标buffer
     */
    public void setTextures(int textureId, int effectTextureId, int maskTextureId, FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        this.textureId = textureId;
        this.effectTextureId = effectTextureId;
        this.maskTextureId = maskTextureId;
        super.drawWithBuffers(positionBuffer, texCoordinateBuffer);
    }

    public boolean hasIndices() {
        return indices != null;
    }

    public void setPenAlpha(float penAlpha) {
        this.penAlpha = penAlpha;
    }

    public void setIndices(short[] indices) {
        // A null array returns early and keeps the earlier indices.
        if (indices == null) {
            return;
        }
        this.indices = indices;
        // Each short index takes two bytes, stored in native order. Rewinding to position 0 lets
        // glDrawElements start at the first index.
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices).position(0);
    }

    public void clearIndices() {
        indices = null;
        indexBuffer.clear();
    }

    @Override
    protected void drawArrays() {
        // Without indices nothing is drawn.
        if (indices != null) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // A zero id skips that unit, and its sampler keeps its earlier value.
        if (textureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 0);
        }
        if (effectTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effectTextureId);
            GLES20.glUniform1i(effectTextureLocation, 1);
        }
        if (maskTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
            GLES20.glUniform1i(maskTextureLocation, 2);
        }
        GLES20.glUniform1f(penAlphaLocation, penAlpha);
    }


    @Override
    protected void onInit() {
        super.onInit();
        textureLocation = GLES20.glGetUniformLocation(programHandle, "texture");
        effectTextureLocation = GLES20.glGetUniformLocation(programHandle, "effectTexture");
        maskTextureLocation = GLES20.glGetUniformLocation(programHandle, "maskTexture");
        penAlphaLocation = GLES20.glGetUniformLocation(programHandle, "penAlpha");
    }
}
