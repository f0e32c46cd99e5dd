/*
 * Edits a photo on a GLSurfaceView by painting a brush mask and using it to deform an overlay
 * image onto the source picture. onSurfaceCreated builds the five filters and uploads the source
 * bitmap, and setImageBitmap then supplies the overlay plus a stroke texture of the overlay's
 * size. Touch events become smoothed curves of stamped quads that add to or subtract from that
 * stroke texture, which the deform filter receives as its mask. Each frame copies the source and
 * deforms the overlay into one off-screen texture, blends from the source into another, and shows
 * that through the caller's transform. Because they issue GL calls, setImageBitmap and the touch
 * handlers must run where the GL context is current.
 */
package com.renvozo.modularbeautify.abdomen;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.renvozo.modularbeautify.BodyMainActivity;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import render.BaseRenderer;
import app.shader.GlUtils;
import com.renvozo.core.openglView.MTOpenGLUtil;
import logging.Logger2;

import effect.AbdomenFilter;
import effect.BasicFilter;
import effect.ClearFilter;
import effect.EraserFilter;
import effect.MaterialFilter;

public class AbdomenRenderer extends BaseRenderer implements GLSurfaceView.Renderer {

    private int sourceWidth = 0;//bg img
    private int sourceHeight = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private float scaleX = 1f;// bg img render width / surface width
    private float scaleY = 1f;// bg img render height / surface height
    /**
     * Zoom factors set in setImageBitmap; screenToPoint divides touch coordinates by them and
     * renderWarp passes them as the deform filter's scale.
     */
    private float zoomX = 1f;
    private float zoomY = 1f;

    private AbdomenFilter blendRenderer;
    private EraserFilter eraserRenderer;
    private BasicFilter previewRenderer;
    private MaterialFilter deformRenderer;
    private ClearFilter copyRenderer;

    private float aspectRatio = 1.0f;
    /**
     * A single framebuffer object, created lazily by bindFramebufferTexture and reattached to
     * whichever texture each off-screen pass targets.
     */
    private int framebuffer = 0;

    /**
     * Stays zero until setImageBitmap runs; onDrawFrame uses that to choose between the full
     * pipeline and showing the plain source.
     */
    private int imageTexture = 0;
    /**
     * Stroke texture at the overlay's size; brush stamps accumulate here and it is handed to the
     * deform filter as its mask.
     */
    private int resultTexture = 0;

    /**
     * sourceTexture holds the uploaded photo, blendTexture receives renderWarp's output, and
     * maskTexture receives renderBlend's output, which is what the preview shows.
     */
    private int sourceTexture = 0;
    private int blendTexture = 0;
    private int maskTexture = 0;

    /**
     * Held only until onSurfaceCreated uploads it; setupTextures then drops the reference.
     */
    private Bitmap sourceBitmap;


    private float[] texCoords;
    /**
     * View transform supplied through handleChangeMatrix; invMatrix holds its inverse for the warp
     * pass.
     */
    private float[] mvpMatrix = new float[16];

    /**
     * Used as scratch: resetTransform loads a y flip into it and renderWarp overwrites it with a
     * combined matrix, so each user resets it first.
     */
    private final float[] identityMatrix = new float[16];
    /**
     * projMatrix and mViewMatrix are set to identity in onSurfaceCreated and nothing here writes
     * them otherwise.
     */
    private final float[] projMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] invMatrix = new float[16];
    private boolean hasOverrideMatrix;


    private BodyMainActivity.OnResultListener listener;
    private float[] overrideMatrix;
    private float touchDownX;
    private float touchDownY;

    /**
     * Sliding window of at most three recent stroke points, used for midpoint curve smoothing.
     */
    private List<PointF> points = new ArrayList<>();
    /**
     * 0 paints by addition, 1 erases by reverse subtraction, and 2 makes the touch handlers skip
     * stroke drawing.
     */
    private int mode;
    private float brushSize = 1f / 15;
    /**
     * Half-width of a brush stamp in normalized x units; writeQuad scales the height by the image
     * aspect so the stamp stays square in pixels.
     */
    private float pixelSize = 1f / 15;
    private int imageWidth;
    private int imageHeight;
    private int pointCount = 3;
    /**
     * 0.2 spread over pointCount, about 0.0667, given to the eraser filter as its opacity.
     */
    private float strength = 0.2f / pointCount;

    /**
     * Must be called before the surface is created, because setupTextures reads the bitmap only in
     * onSurfaceCreated.
     */
    void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    void setListener(BodyMainActivity.OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public float[] getAdjustCube() {
        return texCoords;
    }

    @Override
    public int getImageHeight() {
        return sourceHeight;
    }

    @Override
    public int getImageWidth() {
        return sourceWidth;
    }

    @Override
    public int getOutputHeight() {
        return surfaceHeight;
    }

    @Override
    public int getOutputWidth() {
        return surfaceWidth;
    }

    @Override
    public float getScale() {
        // Element 0 is the x scale of the view matrix when it carries no rotation.
        return mvpMatrix[0];
    }

    @Override
    public float getScaleHeight() {
        return scaleY;
    }

    @Override
    public float getScaleWidth() {
        return scaleX;
    }

    @Override
    public void handleChangeMatrix(float[] matrix) {
        // The caller's array is stored, not copied, so forcing element 10 to 1 also writes into
        // it; a z scale of 1 means a 2D transform whose z scale was zero still has an inverse.
        mvpMatrix = matrix;
        mvpMatrix[10] = 1.0f;
        Matrix.invertM(invMatrix, 0, mvpMatrix, 0);
    }

    @Override
    public void hideMagnifier() {
        hasOverrideMatrix = false;
    }

    @Override
    public void showMagnifier(float[] matrix) {
        // The array is used as vertex coordinates for the magnifier draw in onDrawFrame, not as a
        // transform.
        overrideMatrix = matrix;
        hasOverrideMatrix = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Filters exist only after onSurfaceCreated, so frames before that just clear.
        if (blendRenderer == null) {
            return;
        }
        if (imageTexture != 0) {
            // The warp fills blendTexture, which setupTextures handed to the blend filter, so it
            // has to run before renderBlend writes maskTexture.
            renderWarp(imageTexture, blendTexture, sourceWidth, sourceHeight);
            renderBlend(sourceTexture, maskTexture, sourceWidth, sourceHeight);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        previewRenderer.setScale(scaleX, scaleY);
        if (imageTexture != 0) {
            previewRenderer.draw(mvpMatrix, maskTexture);
        } else {
            previewRenderer.draw(mvpMatrix, sourceTexture);
        }
        GLES20.glDisable(GLES20.GL_BLEND);

        // Magnifier pass: redraws maskTexture with overrideMatrix as vertex positions and an
        // identity transform, on top of the main image and with blending off.
        if (hasOverrideMatrix) {
            Matrix.setIdentityM(identityMatrix, 0);
            previewRenderer.setVertexCoords(overrideMatrix);
            previewRenderer.draw(identityMatrix, maskTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Scale is recomputed only once the source size is known and the surface size actually
        // changed; onSurfaceCreated runs first and sets the source size.
        if (sourceWidth > 0 && sourceHeight > 0 && (width != surfaceWidth || height != surfaceHeight)) {
            surfaceWidth = width;
            surfaceHeight = height;
            computeScale();
        }
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.17f, 0.18f, 0.19f, 0f);
        blendRenderer = new AbdomenFilter();
        eraserRenderer = new EraserFilter();
        previewRenderer = new BasicFilter();
        deformRenderer = new MaterialFilter();
        copyRenderer = new ClearFilter();

        blendRenderer.init();
        eraserRenderer.init();
        eraserRenderer.setOpacity(strength);
        previewRenderer.init();

        deformRenderer.init();
        copyRenderer.init();

        // Needs the filters initialised above, since it hands textures to the blend and eraser
        // filters.
        setupTextures(sourceBitmap);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(invMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(projMatrix, 0);
    }

    public float[] getMatrix() {
        return mvpMatrix;
    }

    void onTouchDown(MotionEvent event) {
        touchDownX = event.getX();
        touchDownY = event.getY();
        // In mode 2 only the down position is recorded and no stroke is started.
        if (mode == 2) {
            return;
        }
        // Each stroke starts with a single point, which draws nothing until a second arrives.
        points.clear();
        addStrokePoint(screenToPoint(event.getX(), event.getY()));
    }

    void onTouchMove(MotionEvent event) {
        if (mode == 2) {
            return;
        }
        // The threshold is measured from the down position, not the last point, so once the finger
        // has moved more than 10 pixels every move adds a point and notifies the listener.
        if (Math.abs(touchDownX - event.getX()) > 10 || Math.abs(touchDownY - event.getY()) > 10) {
            addStrokePoint(screenToPoint(event.getX(), event.getY()));
            if (listener != null) {
                listener.onResult();
            }

        }
    }

    void onTouchUp(MotionEvent event) {
        // Ends the magnifier in every mode; the null point tells addStrokePoint to draw the
        // stroke's final tail.
        hasOverrideMatrix = false;
        if (mode == 2) {
            return;
        }
        addStrokePoint(null);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The aspect ratio comes from the source photo, not from the overlay bitmap.
        aspectRatio = sourceWidth / (float) sourceHeight;

        int[] oldTextures = new int[]{imageTexture, resultTexture};
        // GL ignores zero texture names, so the first call deletes nothing.
        GLES20.glDeleteTextures(oldTextures.length, oldTextures, 0);
        imageTexture = GlUtils.loadTexture(bitmap, true);
        resultTexture = GlUtils.createTexture(imageWidth, imageHeight);
        deformRenderer.setMaskTexture(resultTexture);

        renderWarp(imageTexture, blendTexture, sourceWidth, sourceHeight);
        renderBlend(sourceTexture, maskTexture, sourceWidth, sourceHeight);

        // bottom is 1 over the larger of the aspect ratio and 1, and right is the smaller of the
        // two; for a 2000x1000 source (ratio 2), bottom is 0.5, so a 1000-pixel-wide overlay on a
        // 1080-pixel-wide surface gives zoomX of about 1.85.
        float bl = aspectRatio >= 1 ? aspectRatio : 1;
        float bottom = 1 / bl;
        float right = aspectRatio >= 1 ? 1 : aspectRatio;
        zoomX = bitmap.getWidth() / (float)surfaceWidth / bottom;
        zoomY = bitmap.getHeight() / (float) surfaceHeight / right;
    }

    private PointF screenToPoint(float x, float y) {
        float[] mP = new float[4];
        // Converts the touch to normalized device coordinates with y pointing up: on a 1080x1920
        // surface, (540, 960) becomes (0, 0).
        mP[0] = x / getOutputWidth() * 2.0f - 1.0f;
        mP[1] = -(y / getOutputHeight() * 2.0f - 1.0f);
        mP[2] = 0.f;
        mP[3] = 1.f;

        float[] viewPoint = new float[4];
        Matrix.multiplyMV(viewPoint, 0, mViewMatrix, 0, mP, 0);
        mP = viewPoint;

        // These two lines and the return reduce to x / zoomX and y / zoomY; with zoomX 2, a touch
        // at the right edge (x = 1) maps to 0.5.
        final float pixelX = (mP[0] + zoomX) / (zoomX * 2.0f);
        final float pixelY = -((zoomY - mP[1]) / (zoomY * 2.0f) * 2.0f - 1.0f);

        return new PointF(pixelX * 2 - 1, pixelY);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Clearing keeps a curve from joining points gathered under the previous mode.
        points.clear();
    }

    private void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void resetTransform() {
        // A 180-degree turn about the x axis flips y; every off-screen pass draws with this
        // transform.
        Matrix.setIdentityM(identityMatrix, 0);
        Matrix.rotateM(identityMatrix, 0, 180f, 1f, 0f, 0f);
    }

    private void addStrokePoint(PointF point) {
        // Drops the oldest point before adding so the window never exceeds three; on a null point
        // this leaves the last two for the tail.
        if (points.size() == 3) {
            points.remove(0);
        }
        if (point != null) {
            points.add(point);
        }
        if (point == null) {
            // finishing a stroke needs at least two points
            if (points.size() < 2) {
                return;
            }
            // Tail segment: from the midpoint of the last two points to the last point itself,
            // which the middle segments stop short of.
            PointF start = midpoint(points.get(0), points.get(1));
            PointF end = points.get(1);
            PointF control = midpoint(start, end);
            drawCurveSegment(start, end, control);
        } else if (points.size() == 2) {
            // Second point of a stroke: a straight segment from the first point to the midpoint,
            // where the next smoothed segment will start.
            PointF start = points.get(0);
            PointF end = midpoint(points.get(0), points.get(1));
            PointF control = midpoint(start, end);
            drawCurveSegment(start, end, control);
        } else if (points.size() > 2) {
            // Each smoothed segment runs between consecutive midpoints with the shared middle
            // point as control, so segments join without gaps.
            PointF start = midpoint(points.get(0), points.get(1));
            PointF control = points.get(1);
            PointF end = midpoint(points.get(1), points.get(2));
            drawCurveSegment(start, end, control);
        }
    }

    private PointF midpoint(PointF point0, PointF point1) {
        return new PointF((point0.x + point1.x) / 2, (point0.y + point1.y) / 2);
    }

    /**
     * Writes 16 floats for one stamp, four corners as x, y, u, v in the order top-left, top-right,
     * bottom-left, bottom-right, with y negated; the vertical half-size of pixelSize times
     * imageWidth / imageHeight covers the same pixel count as the horizontal one.
     */
    private void writeQuad(float[] vertex, float x, float y, int offset) {
        final float w = pixelSize;
        vertex[offset + 0] = x - w;
        vertex[offset + 1] = -y + w * imageWidth / imageHeight;
        vertex[offset + 2] = 0.0f;
        vertex[offset + 3] = 1.0f;

        vertex[offset + 4] = x + w;
        vertex[offset + 5] = -y + w * imageWidth / imageHeight;
        vertex[offset + 6] = 1.0f;
        vertex[offset + 7] = 1.0f;

        vertex[offset + 8] = x - w;
        vertex[offset + 9] = -y - w * imageWidth / imageHeight;
        vertex[offset + 10] = 0.0f;
        vertex[offset + 11] = 0.0f;

        vertex[offset + 12] = x + w;
        vertex[offset + 13] = -y - w * imageWidth / imageHeight;
        vertex[offset + 14] = 1.0f;
        vertex[offset + 15] = 0.0f;
    }


    private void computeScale() {
        // Fit-inside scaling: a 1000x2000 source on a 1080x1920 surface gives ratio 0.96, a
        // 960x1920 render size, scaleX about 0.889 and scaleY 1.
        float ratio = Math.min(surfaceWidth / (float) sourceWidth, surfaceHeight / (float) sourceHeight);
        int renderWidth = Math.round(sourceWidth * ratio);
        int renderHeight = Math.round(sourceHeight * ratio);
        scaleX = renderWidth / (float) surfaceWidth;
        scaleY = renderHeight / (float) surfaceHeight;

        // Shrinks the full-screen quad from MTOpenGLUtil.VERTEX by the same factors to give the
        // letterboxed quad returned by getAdjustCube.
        float[] texCoords = new float[8];
        texCoords[0] = MTOpenGLUtil.VERTEX[0] * scaleX;
        texCoords[1] = MTOpenGLUtil.VERTEX[1] * scaleY;

        texCoords[2] = MTOpenGLUtil.VERTEX[2] * scaleX;
        texCoords[3] = MTOpenGLUtil.VERTEX[3] * scaleY;

        texCoords[4] = MTOpenGLUtil.VERTEX[4] * scaleX;
        texCoords[5] = MTOpenGLUtil.VERTEX[5] * scaleY;

        texCoords[6] = MTOpenGLUtil.VERTEX[6] * scaleX;
        texCoords[7] = MTOpenGLUtil.VERTEX[7] * scaleY;

        this.texCoords = texCoords;
    }

    private boolean bindFramebufferTexture(int textureId) {
        if (framebuffer == 0) {
            int[] tmp = new int[1];
            GLES20.glGenFramebuffers(1, tmp, 0);
            framebuffer = tmp[0];
        }

        if (textureId == 0) {
            int[] tmp = new int[1];
            GLES20.glGenTextures(1, tmp, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        // On an incomplete attachment the framebuffer is unbound and false makes the caller skip
        // its pass.
        final int result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (result != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger2.logError("AbdomenMTRender", "frame buffer bind error:" + GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER));
            unbindFramebuffer();
            return false;
        }
        return true;
    }

    private void drawCurveSegment(PointF start, PointF end, PointF control) {
        float deltaX = end.x - start.x;
        float deltaY = end.y - start.y;
        // About five stamps per brush half-width along the longer axis in pixel-equivalent units:
        // with pixelSize 1/15 and an x change of 0.4, xCount is 30; at least one stamp is always
        // drawn.
        int xCount = (int) (deltaX / pixelSize * 5.0f);
        int yCount = (int) (deltaY / pixelSize * imageHeight / imageWidth * 5.0f);
        int dev = Math.max(Math.max(Math.abs(xCount), Math.abs(yCount)), 1);

        final float[] vertex = new float[8 * dev * 2];
        for (int i = 0; i < dev; i++) {
            // t runs from 0 up to but not including 1, so the end point is left for the next
            // segment's first stamp.
            float percent = i / (float) dev;
            float invPercent = 1 - percent;
            // B(t) = (1 - t)^2 * P0 + 2(1-t)tP1 + t^2P2
            float offsetX = invPercent * invPercent * start.x + 2 * invPercent * percent * control.x + percent * percent * end.x;
            float offsetY = invPercent * invPercent * start.y + 2 * invPercent * percent * control.y + percent * percent * end.y;
            writeQuad(vertex, offsetX, offsetY, i * 16);
        }

        if (!bindFramebufferTexture(resultTexture)) {
            return;
        }
        eraserRenderer.setVertices(vertex);

        GLES20.glViewport(0, 0, imageWidth, imageHeight);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Mode 0 adds each stamp's output to the stroke texture; mode 1 subtracts it from what is
        // already there.
        if (mode == 0) {
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        } else if (mode == 1) {
            GLES20.glBlendEquation(GLES20.GL_FUNC_REVERSE_SUBTRACT);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        }
        // Two triangles per stamp, (0,1,2) and (1,3,2), cover the quad's four corners.
        short[] index = new short[dev * 6];
        for (int i = 0; i < dev; i++) {
            index[i * 6] = (short) (i * 4);
            index[i * 6 + 1] = (short) (i * 4 + 1);
            index[i * 6 + 2] = (short) (i * 4 + 2);
            index[i * 6 + 3] = (short) (i * 4 + 1);
            index[i * 6 + 4] = (short) (i * 4 + 3);
            index[i * 6 + 5] = (short) (i * 4 + 2);
        }
        eraserRenderer.setIndices(index);
        eraserRenderer.render(resultTexture);
        unbindFramebuffer();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws the given texture through the blend filter into the target with standard alpha
     * blending and the flipped transform.
     */
    private void renderBlend(int textureId, int targetTextureId, int textureWidth, int textureHeight) {
        if (!bindFramebufferTexture(targetTextureId)) {
            return;
        }
        GLES20.glViewport(0, 0, textureWidth, textureHeight);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        resetTransform();

        blendRenderer.setScale(1, 1);
        blendRenderer.draw(identityMatrix, textureId);
        GLES20.glDisable(GLES20.GL_BLEND);
        unbindFramebuffer();
    }

    /**
     * Copies the source photo into the target first, then draws the overlay through the deform
     * filter over it.
     */
    private void renderWarp(int textureId, int targetTextureId, int textureWidth, int textureHeight) {
        if (!bindFramebufferTexture(targetTextureId)) {
            return;
        }
        GLES20.glViewport(0, 0, textureWidth, textureHeight);
        resetTransform();
        copyRenderer.setScale(1, 1);
        copyRenderer.draw(identityMatrix, sourceTexture);

        deformRenderer.setScale(zoomX, zoomY);
        float[] warpMatrix = new float[16];
        // Combines the y flip with the inverse view matrix and projMatrix; the result is written
        // back into identityMatrix, which later passes reset.
        Matrix.multiplyMM(warpMatrix, 0, identityMatrix, 0, invMatrix, 0);
        Matrix.multiplyMM(identityMatrix, 0, warpMatrix, 0, projMatrix, 0);
        deformRenderer.draw(identityMatrix, textureId);
        unbindFramebuffer();
    }

    private void setupTextures(Bitmap bitmap) {
        // Returns early on null, leaving every texture name at 0.
        if (bitmap == null) {
            return;
        }
        sourceWidth = bitmap.getWidth();
        sourceHeight = bitmap.getHeight();
        sourceTexture = GlUtils.loadTexture(bitmap, true);
        maskTexture = GlUtils.createTexture(sourceWidth, sourceHeight);
        Bitmap blend = GlUtils.loadAssetBitmap("abdomen/blend.png");
        Bitmap mask = GlUtils.loadAssetBitmap("abdomen/eraser_mask.png");

        // These locals shadow the fields, so the asset mask goes only to the eraser filter while
        // the maskTexture field keeps the blank render target created above.
        int blendTexture = GlUtils.loadTexture(blend, true);
        int maskTexture = GlUtils.loadTexture(mask, true);
        this.blendTexture = GlUtils.createTexture(sourceWidth, sourceHeight);

        blendRenderer.setBlendTexture(blendTexture);
        blendRenderer.setBlendTexture(this.blendTexture);

        eraserRenderer.setMaskTexture(maskTexture);

        this.sourceBitmap = null;
    }
}
