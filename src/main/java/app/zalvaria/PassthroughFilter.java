/*
 * Copies its input texture straight to the output quad using inline shaders. The vertex stage
 * transforms posCoord by u_Matrix and passes texCoord through; the fragment stage samples
 * srctexture at that coordinate. With no extra uniforms, onProgramLinked and onDraw do nothing and
 * the scale, offset and flip hooks are ignored. ready follows init and release.
 */
package app.zalvaria;

import com.renvozo.gl.basis.GlFilter;

import app.render.GlShape;
import app.render.QuadShape;

/**
 * 直接输出输入纹理
 */
public class PassthroughFilter extends GlFilter {

    private volatile boolean ready;

    @Override
    public void onInit() {
        super.onInit();
        this.ready = true;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    protected GlShape createRenderer() {
        return new QuadShape();
    }

    @Override
    protected void onSetScale(float scaleW, float scaleH) {

    }

    @Override
    protected void onSetOffset(float offsetX, float offsetY) {

    }

    @Override
    protected void onSetFlip(float x, float y, boolean enabled) {

    }

    public void release() {
        this.ready = false;
        destroy();
    }


    @Override
    protected String getFragmentShader() {
        return "precision mediump float;\n" +
                "varying vec2 glv_TextureCoords;\n" +
                "uniform sampler2D srctexture;\n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(srctexture,glv_TextureCoords);\n" +
                "}"
                ;
    }

    @Override
    protected String getVertexShader() {
        // The first string has no newline, which still compiles because GLSL needs only the
        // semicolon to separate it from the next declaration.
        return "uniform   mat4  u_Matrix;" +
                "attribute vec4  posCoord;\n" +
                "attribute vec2  texCoord;\n" +
                "varying   vec2  glv_TextureCoords;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = u_Matrix * posCoord;\n" +
                "    glv_TextureCoords = texCoord;\n" +
                "}"
                ;
    }

    @Override
    protected void onDraw() {

    }

    @Override
    protected void onProgramLinked(int programId) {

    }
}
