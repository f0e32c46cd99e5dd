/*
 * Draws one bitmap through a ShaderTune into a GLSurfaceView, fitted with its aspect kept and
 * placed by a projection matrix. Calls from other threads only store state or add runnables to a
 * queue under the object's lock. On the GL thread, onDrawFrame runs the queue, uploads any pending
 * bitmap to a texture, then hands the tune the projection, the texture and the quad and texture
 * coordinate buffers. onSurfaceChanged records the view size and refits the quad, and the render
 * listener hears each of these steps.
 */
package render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import glcolor.GLColor;
import ui.BitmapUtils;

/**
 * Renderer of the GL photo views: shows the image fitted into the view through a tune, under the
 * view's projection matrix. Tasks and events queued here run on the GL thread before each frame.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * The full view quad: x,y of bottom left, bottom right, top left, top right.
     */
    public static final float[] DEFAULT_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order as DEFAULT_VERTICES, with t flipped, so the bottom-left
     * vertex samples (0,1).
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public interface RenderListener {
        default void onLoaded() {
        }

        default void onSurfaceReady() {
        }

        default void onRenderReady() {
        }

        default void onRenderStart() {
        }

        default void onRenderEnd() {
        }

        default void onRelease() {
        }
    }

    public interface RenderCallback extends RenderListener {
    }

    public interface TaskCallback {
        void onStart();

        void onRun();

        void onFinish();
    }

    private ShaderTune tune;
    private RenderListener renderListener;
    private final List<Runnable> queue = new ArrayList<>();
    private final float[] projection = new float[16];
    private float[] vertices = DEFAULT_VERTICES.clone();
    /**
     * 8 floats of 4 bytes each, in direct native-order buffers, as GL needs for vertex attributes.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * The pending pair is guarded by the lock and consumed at the next frame. The shown pair is
     * kept so that the image can be uploaded again after the surface is recreated.
     */
    private Bitmap pendingImage;
    private boolean recyclePending;
    private Bitmap shownImage;
    private boolean recycleShown;
    private int imageTexture;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Half-extents of the drawn quad in GL coordinates; 1 means the image spans the whole view on
     * that axis.
     */
    private float ratioX = 1f;
    private float ratioY = 1f;

    public GLRenderer(ShaderTune tune) {
        this.tune = tune;
        Matrix.setIdentityM(projection, 0);
        vertexBuffer.put(vertices).position(0);
        texCoordBuffer.put(TEX_COORDS).position(0);
    }

    public void setTune(ShaderTune tune) {
        this.tune = tune;
        // init runs on the GL thread, and since onDrawFrame runs the queue before drawing, the new
        // tune is initialised before the frame that first draws with it.
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                if (GLRenderer.this.tune != null) {
                    GLRenderer.this.tune.init();
                }
            }
        });
    }

    public void setRenderListener(RenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * The image shown; it is uploaded on the GL thread at the next frame, and recycled when it is
     * replaced if recycle is set.
     */
    public synchronized void setImage(Bitmap bitmap, boolean recycle) {
        // Only stored. A second call before the next frame replaces the first bitmap, which is
        // then never uploaded.
        pendingImage = bitmap;
        recyclePending = recycle;
    }

    public void setTextureImage(Bitmap bitmap, boolean recycle) {
        setImage(bitmap, recycle);
    }

    public void setProjectionMatrix(float[] matrix) {
        // Copies 16 floats, so the caller may reuse its array; a null matrix keeps the previous
        // one.
        if (matrix != null) {
            System.arraycopy(matrix, 0, projection, 0, 16);
        }
    }

    /**
     * Fits the image again into the view at the next frame.
     */
    public void refresh() {
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                updateVertices();
            }
        });
    }

    /**
     * The texture of the image shown, 0 before the first frame.
     */
    public int getTexture() {
        return imageTexture;
    }

    public float getRatioX() {
        return ratioX;
    }

    public float getRatioY() {
        return ratioY;
    }

    public float[] getVertices() {
        return vertices;
    }

    public synchronized void queueRunnable(Runnable runnable) {
        if (runnable != null) {
            queue.add(runnable);
        }
    }

    public void queueEvent(Runnable runnable) {
        queueRunnable(runnable);
    }

    public void runTask(final TaskCallback callback) {
        if (callback == null) {
            return;
        }
        // onStart runs at once on the calling thread; onRun and then onFinish run later on the GL
        // thread.
        callback.onStart();
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                callback.onRun();
                callback.onFinish();
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(GLColor.r, GLColor.g, GLColor.b, 1f);
        // A new surface brings a new GL context, so the old texture name is dropped without being
        // deleted. The shown bitmap is queued again for upload unless a newer one is already
        // pending.
        imageTexture = 0;
        synchronized (this) {
            if (pendingImage == null && shownImage != null) {
                pendingImage = shownImage;
                recyclePending = recycleShown;
            }
        }
        if (tune != null) {
            tune.init();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        updateVertices();
        if (renderListener != null) {
            renderListener.onSurfaceReady();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued work runs before the upload, so a tune set or a refresh takes effect in the same
        // frame.
        runQueue();
        uploadPendingImage();
        if (renderListener != null) {
            renderListener.onRenderStart();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until a texture exists, the frame is only cleared to the GLColor background.
        if (tune != null && imageTexture != 0) {
            tune.setMatrix(projection);
            tune.setInputTexture(imageTexture, vertexBuffer, texCoordBuffer);
            if (renderListener != null) {
                renderListener.onRenderReady();
            }
        }
        if (renderListener != null) {
            renderListener.onRenderEnd();
        }
    }

    private void runQueue() {
        List<Runnable> pending;
        synchronized (this) {
            if (queue.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock, then running outside it, lets a runnable queue
            // another without changing the list being iterated; that new runnable waits for the
            // next frame.
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    private void uploadPendingImage() {
        Bitmap image;
        boolean recycle;
        synchronized (this) {
            image = pendingImage;
            recycle = recyclePending;
            pendingImage = null;
        }
        // A recycled bitmap is skipped, and the previous texture stays on screen.
        if (image == null || image.isRecycled()) {
            return;
        }
        imageTexture = BitmapUtils.deleteTexture(imageTexture);
        imageTexture = BitmapUtils.loadBitmapTexture(image, false);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        // The identity check matters after surface recreation, when the same bitmap is uploaded
        // again and must not be recycled.
        if (recycleShown && shownImage != null && shownImage != image) {
            shownImage.recycle();
        }
        shownImage = image;
        recycleShown = recycle;
        updateVertices();
        if (renderListener != null) {
            renderListener.onLoaded();
        }
    }

    /**
     * Fits the image into the view keeping its aspect: the longer side relative to the view fills
     * it, the other shrinks by the ratio of the two aspects.
     */
    private void updateVertices() {
        // An image 2000x1000 (aspect 2) in a 1000x1000 view (aspect 1) gives ratioY 0.5, so the
        // quad spans y -0.5 to 0.5 at full width. A 1000x2000 image gives ratioX 0.5 instead.
        // While any size is still 0, the quad fills the view.
        ratioX = 1f;
        ratioY = 1f;
        if (imageWidth > 0 && imageHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float imageAspect = (float) imageWidth / imageHeight;
            float viewAspect = (float) viewWidth / viewHeight;
            if (imageAspect > viewAspect) {
                ratioY = viewAspect / imageAspect;
            } else {
                ratioX = imageAspect / viewAspect;
            }
        }
        // A new array each time, so an array returned earlier by getVertices keeps its old values.
        // clear resets the buffer's position, so the put overwrites from index 0.
        vertices = new float[]{-ratioX, -ratioY, ratioX, -ratioY, -ratioX, ratioY, ratioX, ratioY};
        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);
    }
}
