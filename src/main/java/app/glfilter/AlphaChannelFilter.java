/*
 * Draws indexed triangles with a mask texture and an opacity uniform, and can also use a second
 * texture. setInputTexture or setTextures stores the texture ids and passes the buffers to the
 * base draw path. That path runs onPreDraw, which binds the texture units and sets the uniforms,
 * and then calls drawArrays. Nothing is drawn until setIndices has supplied a non-null array,
 * because drawArrays only issues glDrawElements. onInit must have run first so the uniform
 * locations are valid.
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
 * 根据透明通道混合
 *
 */
public class AlphaChannelFilter extends ShaderTune {
    private int maskTextureLocation;
    private int opacityLocation;
    private int textureLocation;
    private int maskTextureId;
    private int textureId;
    private ShortBuffer indexBuffer;
    private short[] indices;
    /**
     * The default is 1/60, about 0.0167, and it is sent to the opacity uniform on every draw.
     */
    private float opacity = 1.0f / 60;

    /**
     * Only the custom-shader constructor sets this, so the asset-shader form never binds textureId
     * and never looks up the texture uniform.
     */
    private boolean hasSecondTexture = false;

    public AlphaChannelFilter(Context context) {
        super(context, "base/common_v", "scrawl/alpha_channel_f");
    }

    public AlphaChannelFilter(Context context, String vertexShader,
                              String fragmentShader) {
        super(context, null, null);
        vertexSource = vertexShader;
        fragmentSource = fragmentShader;
        hasSecondTexture = true;
    }

    @Override
    public void setInputTexture(int maskTextureId, FloatBuffer positionBuffer,
                                FloatBuffer texBuffer) {
        this.maskTextureId = maskTextureId;
        super.drawWithBuffers(positionBuffer, texBuffer);
    }

    public void setTextures(int textureId, int maskTextureId, FloatBuffer position, FloatBuffer texcoord) {
        this.maskTextureId = maskTextureId;
        this.textureId = textureId;
        super.drawWithBuffers(position, texcoord);
    }

    public boolean hasIndices() {
        return indices != null;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setIndices(short[] indices) {
        // A null array returns early, so the indices from an earlier call keep being drawn.
        if (indices == null) {
            return;
        }
        this.indices = indices;
        // Each short takes two bytes, so 6 indices need 12 bytes; native byte order matches what
        // GL reads from client memory.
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
        // Without indices this draws nothing, so the filter produces no output until setIndices is
        // called.
        if (indices != null) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // The mask goes on unit 0 and the second texture on unit 1; a zero id skips binding and
        // leaves that unit as it was.
        if (maskTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
            GLES20.glUniform1i(maskTextureLocation, 0);
        }
        if (hasSecondTexture && textureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 1);
        }
        GLES20.glUniform1f(opacityLocation, opacity);
    }

    @Override
    protected void onInit() {
        super.onInit();
        maskTextureLocation = GLES20.glGetUniformLocation(programHandle, "maskTexture");
        opacityLocation = GLES20.glGetUniformLocation(programHandle, "opacity");
        if (hasSecondTexture) {
            textureLocation = GLES20.glGetUniformLocation(programHandle, "texture");
        }
    }
}
