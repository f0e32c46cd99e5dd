/*
 * Mixes an accessory texture into the filter's input through a shader that reads it as srctexture
 * together with several shape parameters. Callers set the texture and parameters through
 * synchronized setters. On each draw, onDraw pushes the latest values as uniforms, using locations
 * looked up once in onProgramLinked. Scale, offset and flip hooks are overridden to do nothing.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.GlFilter;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

/**
 * 使用accessory的alpha通道与输入的source进行混合合成
 */
public class AlphaChannelMixFilter extends GlFilter {

    /**
     * Uniform locations, filled only by onProgramLinked; onDraw sends to these zero defaults if it
     * runs before the program is linked.
     */
    private int srcTextureLocation = 0;
    private int typeLocation = 0;

    private int insideLocation = 0;
    private int outsideLocation = 0;
    private int centerLocation = 0;
    private int radioLocation = 0;
    private int angleLocation = 0;

    //附件纹理
    private int accessoryTexture = 0;

    private int type = 0;
    private float inside = 0.0f;
    private float outside = 0.0f;
    private float radio = 0.0f;
    private float angle = 0.0f;

    /**
     * Two-element center, overwritten in place by setCenter and sent as a vec2 on each draw.
     */
    private float center[] = {0.0f, 0.0f};

    private volatile boolean ready;

    @Override
    protected String getFragmentShader() {
        return GlUtils.readScript("encryptedScript/alpha_channel_mix.fs", true);
    }

    @Override
    protected void onProgramLinked(int programId) {
        srcTextureLocation = GLES20.glGetUniformLocation(programId, "srctexture");
        typeLocation = GLES20.glGetUniformLocation(programId, "type");
        insideLocation = GLES20.glGetUniformLocation(programId, "inside");
        outsideLocation = GLES20.glGetUniformLocation(programId, "outside");
        centerLocation = GLES20.glGetUniformLocation(programId, "center");
        radioLocation = GLES20.glGetUniformLocation(programId, "radio");
        angleLocation = GLES20.glGetUniformLocation(programId, "angle");
    }

    @Override
    public void onInit() {
        super.onInit();
        this.ready = true;
    }

    @Override
    protected void onDraw() {

        // With no accessory set (0), nothing is bound and srctexture keeps whatever the program
        // last had. Otherwise the accessory goes on unit 1, leaving unit 0 untouched, and the
        // sampler is pointed at unit 1.
        if (accessoryTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, accessoryTexture);
            GLES20.glUniform1i(srcTextureLocation, 1 + 0);
        }
        // Every parameter is re-sent on each draw, so a setter change shows up on the next frame
        // without any dirty tracking.
        GLES20.glUniform1f(insideLocation, inside);
        GLES20.glUniform1f(outsideLocation, outside);
        GLES20.glUniform1i(typeLocation, type);
        GLES20.glUniform1f(radioLocation, radio);
        GLES20.glUniform1f(angleLocation, angle);
        GLES20.glUniform2f(centerLocation, center[0], center[1]);
    }

    @Override
    protected String getVertexShader() {
        return GlUtils.readScript("encryptedScript/texture_v.vs", true);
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

    public synchronized void setMixTexture(int accessoryTexture) {
        this.accessoryTexture = accessoryTexture;
    }

    public synchronized void setType(int type) {
        this.type = type;
    }

    public synchronized void setInside(float inside) {
        this.inside = inside;
    }

    public synchronized void setOutside(float outside) {
        this.outside = outside;
    }

    /**
     * Copies the first two elements instead of keeping the caller's array, so later changes to
     * that array don't reach the filter; the array needs at least two entries.
     */
    public synchronized void setCenter(float[] center) {
        this.center[0] = center[0];
        this.center[1] = center[1];
    }

    public synchronized void setRadio(float radio) {
        this.radio = radio;
    }

    public synchronized void setAngle(float angle) {
        this.angle = angle;
    }
}
