/*
 * Sets up a full-screen quad shader pass whose fragment program receives two lookup images from
 * the assets and a strength value as alpha. init performs the base setup first, then loads the
 * images and hands them to the setters, which own the GL names from then on. onProgramCreated
 * stores the uniform locations that onSetUniforms writes on each draw. setStrength, setEnabled and
 * isActive share strength and enabled under the object lock. release frees the textures before the
 * program.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.BaseFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class ComparisonFilter extends BaseFilter {

    /**
     * Owned GL texture names, where 0 means empty. Both onSetUniforms and release test for 0
     * before using a name.
     */
    private int texture1;
    private int texture2;

    /**
     * These locations belong to the current program and are refreshed whenever onProgramCreated
     * runs.
     */
    private int tempData1Location;
    private int tempData2Location;

    private int alphaLocation;

    /**
     * volatile so that the flag set by init can be seen by isReady callers on other threads.
     */
    private volatile boolean ready;

    /**
     * Goes unchanged into the alpha uniform, with an initial value of 0.
     */
    private float strength = 0f;
    private boolean enabled;

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.loadScript("encryptedScript/bothway_mapy_f.fs", true);
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.loadScript("encryptedScript/texture_v.vs", true);
    }

    /**
     * Gesture callbacks do nothing for this filter.
     */
    @Override
    protected void onScaleBegin(float DX, float DY) {
    }

    @Override
    protected void onScaleEnd(float DX, float DY) {
    }

    @Override
    protected void onRotate(float DX, float DY, boolean highDefinition) {
    }

    @Override
    public void init() {
        super.init();

        try {
            // Failure of either load is only printed. Neither setter is reached, the old names
            // stay, and ready still becomes true.
            int texture1 = PictureEffectProcessor.loadAssetTexture(
                    "style/comparison100.png",
                    BaseApplication.getApplication().getAssets());
            int texture2 = PictureEffectProcessor.loadAssetTexture(
                    "style/comparison_100.png",
                    BaseApplication.getApplication().getAssets());
            setTexture1(texture1);
            setTexture2(texture2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ready = true;
    }

    @Override
    protected void onProgramCreated(int program) {
        //获取片段着色器的属性
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
        tempData1Location = GLES20.glGetUniformLocation(program, "mt_tempData1");
        tempData2Location = GLES20.glGetUniformLocation(program, "mt_tempData2");
    }

    @Override
    protected void onSetUniforms() {
        //设置片段着色器的属性值
        GLES20.glUniform1f(alphaLocation, strength);

        // Units 1 and 2 hold the images, and each sampler gets its unit index. When a name is 0,
        // the binding and the sampler value are both left as they were.
        if (texture1 != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
            GLES20.glUniform1i(tempData1Location, 1);
        }

        if (texture2 != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
            GLES20.glUniform1i(tempData2Location, 2);
        }
    }

    public synchronized boolean isActive() {
        // Once setStrength has been called this returns true whatever the strength, until
        // setEnabled(false) runs with strength 0.
        return strength != 0 || enabled;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Names are reset to 0 after deletion so a repeated release is harmless. The GL calls need the
     * context's thread.
     */
    public void release() {
        if (texture1 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture1}, 0);
            texture1 = 0;
        }
        if (texture2 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture2}, 0);
            texture2 = 0;
        }

        releaseProgram();
    }

    public synchronized void setStrength(float strength) {
        this.strength = strength;
        enabled = true;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The previously held texture, if any, is deleted before the new name is stored, and 0 leaves
     * the slot empty.
     */
    public void setTexture1(int texture) {
        if (texture1 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture1}, 0);
            texture1 = 0;
        }
        texture1 = texture;
    }

    public void setTexture2(int texture) {
        if (texture2 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture2}, 0);
            texture2 = 0;
        }
        texture2 = texture;
    }

}
