/*
 * Draws an incoming image through a row of offscreen framebuffers and shows either a framebuffer
 * or the input itself on the screen. setFrameSize makes originCount framebuffers, each backed by a
 * texture of the frame's size. setInputTexture is called on the GL thread for each frame. It first
 * runs queued attach tasks, then copies the input into framebuffer 0 if a copy was requested, then
 * runs queued draw tasks, and ends bound to the screen. Tasks may be queued from any thread. Child
 * tunes are initialised with the group and destroyed with it, and the framebuffers are deleted
 * along with them.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.core.types.NativeBitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A tune made of child tunes drawing through a row of framebuffers (FBOs) of the frame's size.
 * Work that needs the GL thread is queued (addAttachTask for set-up, addDrawTask for drawing) and
 * run at the next setInputTexture, which the renderer calls on every frame with the image.
 */
public class BaseTuneGroup extends ShaderTune {

    public enum ShowMode {
        SHOW_ORI, SHOW_REDRAW, SHOW_SCRAWL, SHOW_BLUR_AREA, SHOW_BLUR_AREA_AND_SCRAWL, SHOW_LOCK
    }

    public enum EffectLockState {
        UNLOCK, LOCK_ING, LOCK_UNDO
    }

    /**
     * The four corners of clip space with texture coordinates matched corner for corner, so
     * drawing them fills a framebuffer with the whole texture.
     */
    private static final float[] QUAD_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    protected int viewportWidth;
    protected int viewportHeight;
    protected int frameWidth;
    protected int frameHeight;
    protected int tuneWidth;
    protected int tuneHeight;
    protected float scaleX = 1f;
    protected float scaleY = 1f;
    protected float scaleRatio = 1f;
    /**
     * How many framebuffers setFrameSize makes.
     */
    protected int originCount = 2;
    protected int effectCount;
    protected int currentIndex;
    protected int currentTexture;
    protected int[] framebuffers;
    protected int[] textures;
    protected ShowMode showMode = ShowMode.SHOW_REDRAW;
    protected TextureTune textureTune;
    /**
     * Direct buffers in native byte order, because GL reads them from native memory.
     */
    protected FloatBuffer defaultPositionBuffer = toBuffer(QUAD_VERTICES);
    protected FloatBuffer defaultTexCoordBuffer = toBuffer(QUAD_TEX_COORDS);
    protected FloatBuffer positionBuffer;
    protected FloatBuffer texCoordBuffer;

    private final List<ShaderTune> children = new ArrayList<>();
    private final List<Runnable> attachTasks = new ArrayList<>();
    private final List<Runnable> drawTasks = new ArrayList<>();
    /**
     * Set by requestDraw and setFrameSize, and cleared by the next setInputTexture as it copies
     * the input into framebuffer 0.
     */
    private boolean drawRequested;

    public BaseTuneGroup(Context context, String vertexAsset, String fragmentAsset, int viewportWidth, int viewportHeight) {
        super(context, vertexAsset, fragmentAsset);
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        textureTune = new TextureTune(context);
        // The texture tune is the first child, so it is initialised and destroyed along with the
        // group.
        addChild(textureTune);
    }

    protected static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void addChild(ShaderTune child) {
        // Duplicates are ignored, and a child added after the group is initialised is initialised
        // at once, so it never misses onInit.
        if (child != null && !children.contains(child)) {
            children.add(child);
            if (isInitialized()) {
                child.init();
            }
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        for (ShaderTune child : children) {
            child.init();
        }
    }

    /**
     * Shares the group's lock with runTasks, which copies the list under that lock, so tasks may
     * be queued from any thread.
     */
    public synchronized void addAttachTask(Runnable task) {
        attachTasks.add(task);
    }

    public synchronized void addDrawTask(Runnable task) {
        drawTasks.add(task);
    }

    /**
     * The next frame draws the image into the framebuffers again.
     */
    public void requestDraw() {
        drawRequested = true;
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
    }

    public void setEffectCount(int effectCount) {
        this.effectCount = effectCount;
    }

    /**
     * Sets the frame (image) size and the image's scale on the view, and makes the framebuffers.
     * Runs on the GL thread.
     */
    public void setFrameSize(int width, int height, float ratioWidth, float ratioHeight) {
        scaleX = ratioWidth;
        scaleY = ratioHeight;
        // With the same size and existing framebuffers only the scale changes, so repeated calls
        // never reallocate.
        if (width == frameWidth && height == frameHeight && framebuffers != null) {
            return;
        }
        frameWidth = width;
        frameHeight = height;
        tuneWidth = width;
        tuneHeight = height;
        releaseFramebuffers();
        // At least one framebuffer is made, so framebuffer 0, which the per-frame copy and
        // captureBitmap use, exists even when originCount is 0 or negative.
        int count = Math.max(originCount, 1);
        framebuffers = new int[count];
        textures = new int[count];
        GLES20.glGenFramebuffers(count, framebuffers, 0);
        GLES20.glGenTextures(count, textures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Null data allocates the texture's storage without filling it; the texture is then
            // attached as the framebuffer's colour target.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
        // Unbinding leaves the screen as the target, and the new, empty framebuffers are marked
        // for filling on the next frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        drawRequested = true;
    }

    public void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public boolean hasFramebuffer(int index) {
        // An index outside the array, or a framebuffer id of 0, counts as absent.
        return framebuffers != null && index >= 0 && index < framebuffers.length && framebuffers[index] != 0;
    }

    /**
     * Binds the framebuffer (0 unbinds to the screen) with a viewport of the frame's size.
     */
    public void bindFramebuffer(int index) {
        // An index without a framebuffer does nothing, leaving the current binding and viewport as
        // they were.
        if (hasFramebuffer(index)) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[index]);
            // The viewport takes the frame's size because the framebuffer textures are
            // frame-sized, not view-sized.
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
        }
    }

    public void clearFbo(int index) {
        if (hasFramebuffer(index)) {
            bindFramebuffer(index);
            // Clears to transparent black, and the framebuffer stays bound afterwards.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    public void restoreViewport() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    }

    /**
     * Shows the current framebuffer on the screen through the view's projection.
     */
    protected void drawFramebuffer() {
        restoreViewport();
        // currentIndex picks the framebuffer to show; the renderer's quad is used when one was
        // given, otherwise the full quad.
        if (textures != null && hasFramebuffer(currentIndex)) {
            textureTune.setMatrix(matrix);
            textureTune.drawTexture(textures[currentIndex], positionBuffer != null ? positionBuffer : defaultPositionBuffer,
                    texCoordBuffer != null ? texCoordBuffer : defaultTexCoordBuffer, true);
        }
    }

    /**
     * Shows the image as it came in.
     */
    protected void drawCurrent() {
        restoreViewport();
        textureTune.setInputTexture(currentTexture, positionBuffer, texCoordBuffer);
    }

    /**
     * Reads the first framebuffer into the bitmap. Runs on the GL thread.
     */
    public void captureBitmap(NativeBitmap bitmap) {
        if (bitmap == null || !hasFramebuffer(0)) {
            return;
        }
        bindFramebuffer(0);
        // One int per RGBA pixel, so a 1080 by 1920 frame needs 2,073,600 ints; GL returns the
        // rows starting from the bottom of the framebuffer.
        IntBuffer buffer = IntBuffer.allocate(frameWidth * frameHeight);
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        bitmap.setPixels(buffer.array(), frameWidth, frameHeight, 0);
        restoreViewport();
    }

    /**
     * The renderer's per-frame call: the image's texture and its quad on the view. Queued set-up
     * and draw tasks run first.
     */
    @Override
    public void setInputTexture(int texture, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
        // The input and its quad are stored first, so the tasks run below can draw with them.
        currentTexture = texture;
        this.positionBuffer = positionBuffer;
        this.texCoordBuffer = texCoordBuffer;
        // Attach tasks run before the copy, so a task that calls setFrameSize gets its new
        // framebuffers filled on this same frame.
        runTasks(attachTasks);
        if (drawRequested) {
            drawRequested = false;
            if (hasFramebuffer(0)) {
                bindFramebuffer(0);
                // The copy uses the full quad rather than the view's, so framebuffer 0 holds the
                // whole image at frame size.
                textureTune.drawTexture(texture, defaultPositionBuffer, defaultTexCoordBuffer, true);
            }
        }
        runTasks(drawTasks);
        // Ends bound to the screen with the view's viewport, so the renderer's next draw does not
        // land in a framebuffer.
        restoreViewport();
    }

    private void runTasks(List<Runnable> tasks) {
        List<Runnable> pending;
        synchronized (this) {
            if (tasks.isEmpty()) {
                return;
            }
            // Tasks are copied and cleared under the lock but run outside it. A task that queues
            // another does not change the list being run, and the new task waits for the next
            // frame.
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
    }

    private void releaseFramebuffers() {
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            GLES20.glDeleteTextures(textures.length, textures, 0);
            framebuffers = null;
            textures = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ShaderTune child : children) {
            child.destroy();
        }
        // The group's own program goes first through super, then the children, then the
        // framebuffers and their textures.
        releaseFramebuffers();
    }
}
