/*
 * Draws a quad with the clear shader pair and adds no uniforms, geometry updates or state of its
 * own, so drawing relies only on what GlFilter does.
 */
package effect;

import com.renvozo.gl.basis.GlFilter;

import app.shader.GlUtils;
import app.render.GlShape;
import app.render.QuadShape;

public class ClearFilter extends GlFilter {
    @Override
    protected String getFragmentShader() {
        return GlUtils.readShaderAsset("clear/clear.fs");
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readShaderAsset("clear/clear.vs");
    }

    @Override
    protected void initUniformLocations(int programId) {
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

    /**
     * The clear shaders take nothing from this class, so there is nothing to bind.
     */
    @Override
    protected void bindUniforms() {
    }
}
