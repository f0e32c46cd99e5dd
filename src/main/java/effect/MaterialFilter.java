/*
 * Draws the material shader pair over a quad with an alpha value and an optional mask texture.
 * Uniform locations are read once per program, and the mask and alpha are sent on each bind.
 */
package effect;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.shader.GlUtils;
import app.render.GlShape;
import app.render.QuadShape;

public class MaterialFilter extends GlFilter {
    private int maskTexture = 0;
    private int maskTextureLocation;
    private float alpha = 1f;
    private int alphaLocation;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readShaderAsset("material/material.fs");
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readShaderAsset("material/material.vs");
    }

    @Override
    protected void initUniformLocations(int programId) {
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
        // The uniform name is case sensitive and must match the shader's "maskTexture" exactly, or
        // the location is -1 and the set calls have no effect.
        maskTextureLocation = GLES20.glGetUniformLocation(programId, "maskTexture");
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
        // A zero id means no mask, so unit 1 is left untouched.
        if (maskTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(maskTextureLocation, 1);
        }

        // Alpha starts at 1 and is sent on every draw.
        GLES20.glUniform1f(alphaLocation, alpha);
    }

    public void setMaskTexture(int maskTexture) {
        this.maskTexture = maskTexture;
    }
}
