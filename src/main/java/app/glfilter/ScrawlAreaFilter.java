/*
 * A shader filter that draws a result texture together with an alpha channel texture. It applies a
 * fade value and a 4x4 matrix. onInit looks up the uniform locations in the linked program, and
 * onPreDraw binds the textures and loads the uniforms from the stored fields. setTextures stores
 * the texture ids and then draws, so the ids are in place before drawWithBuffers is called. The
 * location fields stay 0 until onInit runs.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.FloatBuffer;

public class ScrawlAreaFilter extends ShaderTune {

    private float[] matrix = null;
    private float alpha = 1.0F;
    private int resultTextureId;
    private int alphaChannelId;
    private int resultTextureLoc;
    private int alphaChannelLoc;
    private int matrixLoc;
    private int animAlphaLoc;

    public ScrawlAreaFilter(Context context) {
        super(context, "texture_v", "scrawl/show_scrawl_area_f");
    }

    public float[] getMatrix() {
        // The identity matrix is created lazily. After setMatrix(null), the next call creates a
        // fresh identity.
        if (this.matrix == null) {
            this.matrix = new float[16];
            Matrix.setIdentityM(this.matrix, 0);
        }

        return this.matrix;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // An id of 0 skips binding, so the unit keeps whatever texture was bound to it before. The
        // result texture goes on unit 0 and the alpha channel on unit 1.
        if (this.resultTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.resultTextureId);
            GLES20.glUniform1i(this.resultTextureLoc, 0);
        }

        if (this.alphaChannelId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.alphaChannelId);
            GLES20.glUniform1i(this.alphaChannelLoc, 1);
        }

        GLES20.glUniform1f(this.animAlphaLoc, this.alpha);
        GLES20.glUniformMatrix4fv(this.matrixLoc, 1, false, this.getMatrix(), 0);
    }

    @Override
    protected void onInit() {
        super.onInit();
        this.resultTextureLoc = GLES20.glGetUniformLocation(this.programHandle, "resultTexture");
        this.alphaChannelLoc = GLES20.glGetUniformLocation(this.programHandle, "alphaChannel");
        this.matrixLoc = GLES20.glGetUniformLocation(this.programHandle, "u_Matrix");
        this.animAlphaLoc = GLES20.glGetUniformLocation(this.programHandle, "animAlpha");
    }

    @Override
    public void setMatrix(float[] matrix) {
        // Stores the caller's array without copying it, so later edits to that array show up in
        // the next draw.
        this.matrix = matrix;
    }

    public void setTextures(int resultTextureId, int alphaChannelId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        this.resultTextureId = resultTextureId;
        this.alphaChannelId = alphaChannelId;
        super.drawWithBuffers(vertexBuffer, textureBuffer);
    }

    public ScrawlAreaFilter(Context context, String vertexSource, String fragmentSource) {
        // Passes null paths to the parent and then sets the shader sources directly on the
        // inherited fields.
        super(context, (String)null, (String)null);
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }
}
