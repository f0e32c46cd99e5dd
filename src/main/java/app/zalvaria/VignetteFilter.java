/*
 * Sets up a full-screen quad vignette pass whose fragment program receives four asset images on
 * texture units 1 to 4, a scaled strength and a rectangle. init loads the images after the base
 * setup and passes them to setters that take ownership of each name. onProgramCreated caches
 * uniform locations and builds a native-order buffer of texture coordinates. setVertexCoords
 * derives the rectangle from the vertex array, and onSetUniforms writes everything on each draw.
 * strength and enabled share the object lock, and release deletes all four textures before the
 * program.
 */
package app.zalvaria;

import android.opengl.GLES20;

import com.renvozo.core.openglView.MTOpenGLUtil;
import com.renvozo.gl.basis.BaseFilter;
import com.renvozo.library.application.BaseApplication;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.render.GlShape;
import app.render.QuadShape;
import app.shader.GlUtils;

public class VignetteFilter extends BaseFilter {

    /**
     * Owned GL texture names, one per unit from 1 to 4, where 0 means empty so binding and
     * deletion are skipped.
     */
    private int texture1;
    private int texture2;
    private int texture3;
    private int texture4;

    private int tempData1Location;
    private int tempData2Location;
    private int tempData3Location;
    private int tempData4Location;

    private int alphaLocation;

    /**
     * Locations for the rectangle uniforms, which are refreshed with each new program.
     */
    private int beginXLocation;
    private int beginYLocation;
    private int widthLocation;
    private int heightLocation;

    /**
     * Rebuilt each time onProgramCreated runs, replacing the previous buffer.
     */
    private FloatBuffer textureCoordBuffer;

    /**
     * volatile so that the flag written at the end of init is seen by isReady on other threads.
     */
    private volatile boolean ready;

    private float strength = 0f;
    private boolean enabled;

    /**
     * These defaults describe a rectangle at the origin with size 1 by 1, and they are used until
     * setVertexCoords is called.
     */
    private float beginX = 0f;
    private float beginY = 0f;
    private float width = 1f;
    private float height = 1f;

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.loadScript("encryptedScript/vignette.fs", true);
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.loadScript("encryptedScript/vignette.vs", true);
    }

    /**
     * The gesture hooks are empty, so the vignette ignores scaling and rotating.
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
            // If any of the four loads throws, no setter runs and the earlier names stay. The
            // exception is only printed, and ready is still set.
            int texture1 = PictureEffectProcessor.loadAssetTexture(
                    "style/vignette1.jpg",
                    BaseApplication.getApplication().getAssets());
            int texture2 = PictureEffectProcessor.loadAssetTexture(
                    "style/PSMultiply100.png",
                    BaseApplication.getApplication().getAssets());
            int texture3 = PictureEffectProcessor.loadAssetTexture(
                    "style/vignette2.png",
                    BaseApplication.getApplication().getAssets());
            int texture4 = PictureEffectProcessor.loadAssetTexture(
                    "style/PSScreen.png",
                    BaseApplication.getApplication().getAssets());
            setTexture1(texture1);
            setTexture2(texture2);
            setTexture3(texture3);
            setTexture4(texture4);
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
        tempData3Location = GLES20.glGetUniformLocation(program, "mt_tempData3");
        tempData4Location = GLES20.glGetUniformLocation(program, "mt_tempData4");

        beginXLocation = GLES20.glGetUniformLocation(program, "beginX");
        beginYLocation = GLES20.glGetUniformLocation(program, "beginY");
        widthLocation = GLES20.glGetUniformLocation(program, "width");
        heightLocation = GLES20.glGetUniformLocation(program, "height");

        // Uses 4 bytes per float. Native byte order is needed because GL reads this memory
        // directly.
        textureCoordBuffer = ByteBuffer.allocateDirect(MTOpenGLUtil.TEXTURE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for readers to start at the
        // first coordinate.
        textureCoordBuffer.put(MTOpenGLUtil.TEXTURE).position(0);
    }

    @Override
    public void setVertexCoords(float [] coord) {
        // The array is passed to the base class unchanged, then the rectangle is read from it. The
        // array needs at least 20 entries. For example, coord[10]=1 and coord[6]=-1 give a width
        // of 2.
        super.setVertexCoords(coord);
        beginX = coord[18];
        beginY = coord[19];
        width = coord[10] - coord[6];
        height = coord[15] - coord[11];
    }

    @Override
    protected void onSetUniforms() {
        //设置片段着色器的属性值
        GLES20.glUniform1f(alphaLocation, strength * 0.7f);

        // Each image is bound to its own unit, 1 to 4, and the matching sampler receives that unit
        // number. A zero name skips both steps for that slot.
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

        if (texture3 != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3);
            GLES20.glUniform1i(tempData3Location, 3);
        }

        if (texture4 != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  texture4);
            GLES20.glUniform1i(tempData4Location, 4);
        }

        // The rectangle is sent on every draw, whether or not textures are bound.
        GLES20.glUniform1f(beginXLocation, beginX);
        GLES20.glUniform1f(beginYLocation, beginY);
        GLES20.glUniform1f(widthLocation, width);
        GLES20.glUniform1f(heightLocation, height);
    }

    public synchronized boolean isActive() {
        // Any setStrength call makes this true, even at strength 0, until setEnabled(false).
        return strength != 0 || enabled;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * All four names are deleted and zeroed, so a repeated call frees nothing twice. The call must
     * be made on the GL context's thread.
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
        if (texture3 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture3}, 0);
            texture3 = 0;
        }
        if (texture4 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture4}, 0);
            texture4 = 0;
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
     * Each texture setter deletes the texture it already holds before storing the new name.
     * Passing 0 empties that slot.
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

    public void setTexture3(int texture) {
        if (texture3 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture3}, 0);
            texture3 = 0;
        }
        texture3 = texture;
    }

    public void setTexture4(int texture) {
        if (texture4 != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture4}, 0);
            texture4 = 0;
        }
        texture4 = texture;
    }
}
