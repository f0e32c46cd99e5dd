/*
 * Draws a full quad with the abdomen shader pair and feeds it a blend texture, an optional
 * material texture and an alpha value. Uniform locations are looked up once per program in
 * initUniformLocations, and bindUniforms then uses them on each draw. Callers must set the texture
 * ids through the setters before drawing. Vertex, position and ratio updates are ignored, so the
 * quad geometry never changes here.
 */
package effect;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.shader.GlUtils;
import app.render.GlShape;
import app.render.QuadShape;

public class AbdomenFilter extends GlFilter {
    private int blendTexture = 0;
    private int blendTextureLocation;
    /**
     * Zero means no material texture, and bindUniforms then leaves unit 2 and its sampler alone.
     */
    private int materialTexture = 0;
    private int materialTextureLocation;
    private float alpha = 1f;
    private int alphaLocation;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readShaderAsset("abdomen/abdomen.fs");
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readShaderAsset("abdomen/abdomen.vs");
    }

    @Override
    protected void initUniformLocations(int programId) {
        blendTextureLocation = GLES20.glGetUniformLocation(programId, "blendtexture");
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
        materialTextureLocation = GLES20.glGetUniformLocation(programId, "materialtexture");
    }

    @Override
    public void updateVertices(float vertex, float textureCoordinate, boolean isLeftOrRight) {
    }

    @Override
    public void updatePosition(float x, float y) {
    }

    @Override
    protected void updateRatio(float xRatio, float yRatio) {
    }

    @Override
    protected void bindUniforms() {
        // The blend texture is bound to unit 1 every time, even while its id is still 0, and the
        // sampler is pointed at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTexture);
        GLES20.glUniform1i(blendTextureLocation, 1);

        // The material texture is optional, so it is bound only when an id has been set.
        if (materialTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, materialTexture);
            GLES20.glUniform1i(materialTextureLocation, 2);
        }

        GLES20.glUniform1f(alphaLocation, alpha);
    }

    public void setBlendTexture(int blendTexture) {
        this.blendTexture = blendTexture;
    }

    public void setMaterialTexture(int materialTexture) {
        this.materialTexture = materialTexture;
    }
}
