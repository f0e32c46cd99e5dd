/*
 * Draws the eraser shader pair over a quad whose index list callers can replace, with an opacity
 * value and an optional mask texture. Uniform locations are resolved once per program, and
 * bindUniforms pushes the opacity and the mask on each draw. The setters only store values, which
 * take effect at the next bind.
 */
package effect;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.shader.GlUtils;
import app.render.GlShape;
import app.render.QuadShape;

public class EraserFilter extends GlFilter {
    private int maskTexture = 0;

    private int maskTextureLocation;
    /**
     * Defaults to 0 until setOpacity is called, and it is sent on every bind.
     */
    private float opacity;
    private int opacityLocation;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readShaderAsset("eraser/eraser.fs");
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readShaderAsset("eraser/eraser.vs");
    }

    @Override
    protected void initUniformLocations(int programId) {
        opacityLocation = GLES20.glGetUniformLocation(programId, "opacity");
        maskTextureLocation = GLES20.glGetUniformLocation(programId, "masktexture");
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
        GLES20.glUniform1f(opacityLocation, this.opacity);
        // The mask goes to unit 1 only when an id is set; otherwise the sampler keeps whatever it
        // had.
        if (maskTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(maskTextureLocation, 1);
        }
    }

    public void setMaskTexture(int maskTexture) {
        this.maskTexture = maskTexture;
    }

    public void setIndices(short[] indices) {
        // Replaces the index list of the inherited shape, so the quad can be drawn as a different
        // set of triangles.
        shape.setIndices(indices);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
