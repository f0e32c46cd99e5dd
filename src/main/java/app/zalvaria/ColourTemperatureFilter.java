/*
 * Sets up a full-screen quad shader pass that gives its fragment program two lookup images from
 * the app's assets and a strength value as its alpha uniform. init loads both images after the
 * base setup and passes them to the texture setters, which take ownership of the GL names.
 * onProgramCreated caches the uniform locations, and onSetUniforms fills them on each draw.
 * strength and enabled are shared under the object lock by setStrength, setEnabled and isActive.
 * release deletes both textures and then frees the program.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.gl.basis.BaseFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class ColourTemperatureFilter extends BaseFilter {

    /**
     * GL texture names owned by this filter. A value of 0 means none is held, so onSetUniforms
     * skips that sampler and release skips the delete.
     */
    private int texture1;
    private int texture2;

    /**
     * Locations are valid only for the program passed to onProgramCreated, so they are looked up
     * again whenever a new program is created.
     */
    private int tempData1Location;
    private int tempData2Location;

    private int alphaLocation;

    /**
     * Written at the end of init and read by isReady without a lock; volatile makes that write
     * visible to other threads.
     */
    private volatile boolean ready;

    /**
     * Sent unchanged as the shader's alpha on every draw, and it starts at 0.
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
     * The scale and rotate callbacks are empty, so gestures have no effect on this filter.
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
            // If either load throws, neither setter runs and the texture fields keep their earlier
            // values; the exception is only printed and ready is still set below.
            int texture1 = PictureEffectProcessor.loadAssetTexture(
                    "style/colourtemperature100.png",
                    BaseApplication.getApplication().getAssets());
            int texture2 = PictureEffectProcessor.loadAssetTexture(
                    "style/colourtemperature_100.png",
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

        // The two images go on texture units 1 and 2, and the sampler uniform receives the unit
        // number, not the texture name. A zero name skips both the bind and the sampler
        // assignment.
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
        // setStrength also sets enabled, so after any setStrength call this is true even at
        // strength 0 until setEnabled(false).
        return strength != 0 || enabled;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Each name is zeroed after deletion, so a second release deletes nothing twice. Like every
     * GLES20 call here, it must run on the thread holding the GL context.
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
     * Takes ownership of the given name by deleting any texture held before. Passing 0 frees the
     * current texture and leaves none.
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
