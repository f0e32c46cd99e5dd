package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a texture over a quad; the tune groups draw their framebuffers and the screen with it.
 */
public class TextureTune extends ShaderTune {
    private static final String VERTEX = "attribute vec4 position;\n"
            + "attribute vec2 texcoord;\n"
            + "uniform mat4 uMVPMatrix;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * position;\n"
            + "    v_texcoord = texcoord;\n"
            + "}";
    private static final String FRAGMENT = "precision mediump float;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform sampler2D texture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(texture, v_texcoord);\n"
            + "}";

    /**
     * The size of the frame it last drew into (the viewport at drawFlipped).
     */
    protected int frameWidth;
    protected int frameHeight;
    private final List<Runnable> drawTasks = new ArrayList<>();

    public TextureTune(Context context) {
        super(context, null, null);
        vertexSource = VERTEX;
        fragmentSource = FRAGMENT;
    }

    /**
     * A tune with its own shaders, read from the assets.
     */
    public TextureTune(Context context, String vertexAsset, String fragmentAsset) {
        super(context, vertexAsset, fragmentAsset);
    }

    /**
     * Queues GL work that runs on the GL thread before the next drawFlipped.
     */
    public synchronized void addDrawTask(Runnable task) {
        drawTasks.add(task);
    }

    /**
     * One pass of an effect chain: runs the queued tasks, then draws the texture into the bound
     * framebuffer as drawTexture does.
     */
    public void drawFlipped(int textureId, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer, boolean clear) {
        List<Runnable> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(drawTasks);
            drawTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        frameWidth = viewport[2];
        frameHeight = viewport[3];
        drawTexture(textureId, positionBuffer, texCoordBuffer, clear);
    }

    /**
     * Frees what the subclass made on the GL thread; runs at destroy.
     */
    protected void onRelease() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onRelease();
    }

    /**
     * Draws the texture; with clear, the target is cleared to transparent first.
     */
    public void drawTexture(int textureId, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer, boolean clear) {
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        setInputTexture(textureId, positionBuffer, texCoordBuffer);
    }

    /**
     * Draws the texture over what the target holds, with alpha blending when blend is set.
     */
    public void renderTexture(int textureId, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer, boolean blend) {
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        setInputTexture(textureId, positionBuffer, texCoordBuffer);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
