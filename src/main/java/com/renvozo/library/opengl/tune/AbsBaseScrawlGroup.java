/*
 * Turns touch input into brush geometry and a magnifier preview for an OpenGL scrawl tool.
 * onTouchPoint builds a quadratic Bezier from the last three points. addBezierSegment samples it
 * into quads, appends per-segment arrays under the object lock, and asks the renderer to merge the
 * pending ones and queue StrokeUploadTask, which fills the vertex buffers and passes indices to
 * the subclass. onTouchMove moves the magnifier view away from the finger and, on the GL thread,
 * recomputes its screen quad and sampled texture region. Draw tasks copy, clear or mix
 * framebuffers chosen through the FboStack, and drawByShowMode picks what each show mode draws.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.stack.FboStack;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.util.Debug.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import app.settings2.BeautyConfig;
import app.geometry.Transform;
import app.glfilter.MixProgressFilter;
import app.glfilter.ScrawlAreaFilter;
import render.GLRenderer;
import ui.BitmapUtils;
import display.DensityUtils;

/**
 * Subclasses supply drawScrawl, drawFbo, setIndexBuffer and onNoFboAvailable. The many empty
 * public setters further down do nothing unless a subclass overrides them.
 */
public abstract class AbsBaseScrawlGroup extends BaseTuneGroup {
    private static final String TAG = "AbsBaseScrawlGroup";
    /**
     * Only stored and returned by getGroupType.
     */
    private int groupType;
    /**
     * Sliding window of the latest touch points, never more than three, because onTouchPoint drops
     * the oldest before adding a fourth.
     */
    private List<PointF> recentPoints;
    protected FboStack fboStack;
    protected ScrawlAreaFilter blurEffect;
    protected MixProgressFilter scrawlEffect;
    /**
     * Only written by setScrawlMode in this class; subclasses read it.
     */
    protected ScrawlMode scrawlMode = ScrawlMode.SCRAWL_SEVERE;
    /**
     * GL texture ids, replaced inside attach tasks and deleted in onDestroy.
     */
    protected int coverTextureId = 0;
    protected int bitmapTextureId = 0;

    /**
     * Last sample that produced a quad, kept in touch coordinates before scaleX/scaleY; the
     * spacing filter in addBezierSegment compares each new sample with it.
     */
    private PointF lastPoint;
    /**
     * Stroke size before zoom; strokeWidth is this divided by strokeScale, and both setters keep
     * the two in step.
     */
    private float baseStrokeWidth = 0.06666667f;
    protected float strokeScale = 1;
    /**
     * Half the quad width in scaled touch units: fillQuad places each quad from x - strokeWidth to
     * x + strokeWidth.
     */
    private float strokeWidth = 0.06666667f;
    /**
     * One array per Bezier segment, in the same order across all three lists. They are guarded by
     * the object lock because the renderer task snapshots them.
     */
    private ArrayList<float[]> vertexChunks = new ArrayList<>();
    private ArrayList<float[]> texCoordChunks = new ArrayList<>();
    private ArrayList<short[]> indexChunks = new ArrayList<>();
    /**
     * Segments appended so far. renderedStrokeCount is how many of them were already merged and
     * queued, so the range between the two counts is the next batch.
     */
    private int strokeCount;
    private int renderedStrokeCount;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer2;

    private MagnifierFrameView magnifierView;
    private RelativeLayout.LayoutParams magnifierLayoutParams;
    /**
     * Magnifier size, padding and border, each as a fraction of screen width in pixels, set by
     * setFrameMetrics.
     */
    private float frameWidth2, framePaddingLeft, framePaddingTop, frameStrokeWidth;
    /**
     * Side the magnifier view sits on; written by updateMagnifierPosition and again by
     * updateFrameGeometry.
     */
    private boolean magnifierOnLeft = true;
    protected FloatBuffer normalFrameBuffer, magnifierFrameBuffer;
    /**
     * Screen corners of the magnifier quad in normalized device coordinates, as four x,y pairs.
     */
    private float[] normalFrameVertices = new float[8];
    /**
     * Texture coordinates in 0..1 of the image region shown in the magnifier, in the same corner
     * order.
     */
    private float[] magnifierVertices = new float[8];
    /**
     * How far the sampled region had to be pushed back inside the texture, converted to pixels and
     * passed to the magnifier view.
     */
    private float offsetX, offsetY;
    /**
     * Set once the first updateMagnifierPosition call has placed the view on the left.
     */
    private boolean magnifierInitialized = false;

    private MTGLSurfaceView glSurfaceView;

    /**
     * Passes null for the base class's second and third arguments; the point list is sized for the
     * three points onTouchPoint keeps.
     */
    public AbsBaseScrawlGroup(Context context, int viewportWidth, int viewportHeight, int groupType) {
        super(context, null, null, viewportWidth, viewportHeight);
        this.groupType = groupType;
        this.recentPoints = new ArrayList<>(3);
        this.lastPoint = new PointF();
        requestDraw();
    }

    /**
     * Writes one quad into 8 slots at startIndex, corners in the order top-left, top-right,
     * bottom-left, bottom-right. The point is scaled by scaleX/scaleY and y is negated. The
     * half-height is strokeWidth times frameWidth/frameHeight; for example, strokeWidth 0.1 on a
     * 1000 by 2000 frame gives half-width 0.1 and half-height 0.05. Texture coordinates cover the
     * whole brush texture, with v=1 on the top row and v=0 on the bottom.
     */
    private void fillQuad(float[] vertices, float[] texCoords, float x, float y, int startIndex) {
        x *= scaleX;
        y *= scaleY;
        vertices[startIndex] = x - strokeWidth;
        vertices[startIndex + 1] = (float) frameWidth * strokeWidth / (float) frameHeight - y;
        vertices[startIndex + 2] = x + strokeWidth;
        vertices[startIndex + 3] = (float) frameWidth * strokeWidth / (float) frameHeight - y;
        vertices[startIndex + 4] = x - strokeWidth;
        vertices[startIndex + 5] = -y - (float) frameWidth * strokeWidth / (float) frameHeight;
        vertices[startIndex + 6] = x + strokeWidth;
        vertices[startIndex + 7] = -y - (float) frameWidth * strokeWidth / (float) frameHeight;
        texCoords[startIndex] = 0.0f;
        texCoords[startIndex + 1] = 1.0f;
        texCoords[startIndex + 2] = 1.0f;
        texCoords[startIndex + 3] = 1.0f;
        texCoords[startIndex + 4] = 0.0f;
        texCoords[startIndex + 5] = 0.0f;
        texCoords[startIndex + 6] = 1.0f;
        texCoords[startIndex + 7] = 0.0f;
    }

    /**
     * Samples the quadratic curve p1 to p2 with control ctrl at numSteps even t values, one quad
     * per sample, spaced about a tenth of strokeWidth apart. For example, a segment 0.1 long with
     * strokeWidth 0.0667 gives ceil(0.1 / 0.00667) = 15 steps, and a zero-length segment still
     * gets 1. t stops short of 1, so p2 is left to the next segment, which starts there. The
     * surfaceView argument is unused; uploads go through the field set by setGlSurfaceView.
     */
    private void addBezierSegment(PointF p1, PointF p2, PointF ctrl, MTGLSurfaceView surfaceView) {
        int numSteps = (int) Math.max(1, Math.ceil((float) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y)) / (strokeWidth / 10)));
        float[] vertices = new float[numSteps * 8];
        float[] texCoords = new float[numSteps * 8];

        // Viewport aspect ratio; the spacing test divides the y difference by it before measuring
        // distance.
        float scale = (float) viewportWidth / viewportHeight;
        for (int i = 0; i < numSteps; i++) {
            float t = (float) i / numSteps;
            float mt = 1 - t;
            float x = mt * mt * p1.x + 2 * mt * t * ctrl.x + t * t * p2.x;
            float y = mt * mt * p1.y + 2 * mt * t * ctrl.y + t * t * p2.y;

            //优化点与点之间的距离太过相近的问题
            if ((float) Math.sqrt((x - lastPoint.x) * (x - lastPoint.x) + (y - lastPoint.y) / scale * ((y - lastPoint.y) / scale)) < strokeWidth / 10 / 2.2) {
                // A skipped sample leaves its 8 slots as zeros, so that quad has all four corners
                // at the origin and its triangles cover no area; lastPoint stays where it was.
                continue;
            }

            // Only emitted samples move lastPoint, so spacing is measured from the last drawn
            // quad, including across segments.
            lastPoint.x = x;
            lastPoint.y = y;
            fillQuad(vertices, texCoords, x, y, i * 8);
        }

        // Left as zeros; only its length of 6 per step matters, because the renderer task
        // regenerates every index.
        short[] indices = new short[numSteps * 6];
        // Appending all three arrays and bumping the count in one locked block keeps the list
        // sizes equal to strokeCount for the task's snapshot.
        synchronized (this) {
            vertexChunks.add(vertices);
            texCoordChunks.add(texCoords);
            indexChunks.add(indices);
            strokeCount++;
        }

        if (glSurfaceView != null) {
            // Each queued task uploads whatever segments are pending when it runs, from
            // renderedStrokeCount to strokeCount. A task that finds nothing new merges empty
            // arrays.
            glSurfaceView.getGLRenderer().runTask(new GLRenderer.TaskCallback() {
                @Override
                public void onRun() {
                    Debug.i(TAG, "onmRun start");
                    List<float[]> tempVertexChunks, tempTexCoordChunks;
                    List<short[]> tempIndexChunks;
                    int tempStrokeCount, tempRenderedStrokeCount;
                    // Copies the lists and both counts under the same lock used for appending, so
                    // merging can proceed while touches keep adding segments.
                    synchronized (AbsBaseScrawlGroup.this) {
                        tempVertexChunks = new ArrayList<>(vertexChunks);
                        tempTexCoordChunks = new ArrayList<>(texCoordChunks);
                        tempIndexChunks = new ArrayList<>(indexChunks);
                        tempStrokeCount = strokeCount;
                        tempRenderedStrokeCount = renderedStrokeCount;
                    }

                    int totalVertices = 0;
                    int totalTexCoords = 0;
                    int totalIndices = 0;
                    List<float[]> vertexChunkList = new ArrayList<>();
                    List<float[]> texCoordChunkList = new ArrayList<>();
                    // Only pending segments are summed and gathered; already uploaded ones are not
                    // resent, so each upload carries just this batch.
                    for (int i = tempRenderedStrokeCount; i < tempStrokeCount; i++) {
                        totalVertices += tempVertexChunks.get(i).length;
                        totalTexCoords += tempTexCoordChunks.get(i).length;
                        totalIndices += tempIndexChunks.get(i).length;
                        vertexChunkList.add(tempVertexChunks.get(i));
                        texCoordChunkList.add(tempTexCoordChunks.get(i));
                    }

                    float[] mergedVertices = new float[totalVertices];
                    float[] mergedTexCoords = new float[totalTexCoords];
                    short[] mergedIndices = new short[totalIndices];

                    int vertexOffset = 0;
                    int texCoordOffset = 0;

                    for (int i = 0; i < vertexChunkList.size(); i++) {
                        System.arraycopy(vertexChunkList.get(i), 0, mergedVertices, vertexOffset, vertexChunkList.get(i).length);
                        System.arraycopy(texCoordChunkList.get(i), 0, mergedTexCoords, texCoordOffset, texCoordChunkList.get(i).length);
                        vertexOffset += vertexChunkList.get(i).length;
                        texCoordOffset += texCoordChunkList.get(i).length;
                    }


                    // Generate updated indices (6 indices per 4 vertices for two triangles)
                    for (int i = 0; i < totalIndices / 6; i++) {
                        int baseIndex = i * 6;
                        int vertexIndex = i * 4;
                        // Corners are top-left 0, top-right 1, bottom-left 2 and bottom-right 3,
                        // so triangles (0,1,2) and (1,3,2) cover the quad. For the second quad,
                        // i=1, the indices are 4,5,6,5,7,6.
                        mergedIndices[baseIndex] = (short) vertexIndex;
                        mergedIndices[baseIndex + 1] = (short) (vertexIndex + 1);
                        mergedIndices[baseIndex + 2] = (short) (vertexIndex + 2);
                        mergedIndices[baseIndex + 3] = (short) (vertexIndex + 1);
                        mergedIndices[baseIndex + 4] = (short) (vertexIndex + 3);
                        mergedIndices[baseIndex + 5] = (short) (vertexIndex + 2);
                    }

                    // Indices restart at 0 for every batch, matching the fresh buffers
                    // StrokeUploadTask builds from these merged arrays.
                    glSurfaceView.getGLRenderer().queueRunnable(new StrokeUploadTask(mergedVertices, mergedTexCoords, mergedIndices, tempRenderedStrokeCount, tempStrokeCount));
                    synchronized (AbsBaseScrawlGroup.this) {
                        // The batch counts as rendered once it is queued, not when the upload
                        // runs, so the next task starts after it.
                        renderedStrokeCount = tempStrokeCount;
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
            glSurfaceView.requestRender();
        }
    }

    /**
     * Height of the sampled texture region: its width times frameWidth/frameHeight, which keeps
     * the region square in image pixels.
     */
    private float computeFrameHeight() {
        return computeFrameWidth() * frameWidth / frameHeight;
    }

    /**
     * Width, as a fraction of the texture, of the region shown inside the magnifier border: the
     * inner frame width scaled by scaleX and divided by strokeScale. Example: frame 0.3, border
     * 0.01, scaleX 1 and strokeScale 2 give (0.3 - 0.02) / 2 = 0.14.
     */
    private float computeFrameWidth() {
        return (frameWidth2 - (2 * frameStrokeWidth)) * scaleX / strokeScale;
    }

    private static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    /**
     * Draws the region around the finger, enlarged, into the magnifier quad. normalFrameBuffer
     * supplies the screen corners and magnifierFrameBuffer the texture corners. Nothing is drawn
     * when there is no view, no textures, or the region would be larger than the whole texture.
     */
    private void drawMagnifierFrame() {
        if (magnifierView == null || !isFrameWithinBounds() || textures == null) {
            return;
        }
        restoreViewport();
        textureTune.renderTexture(textures[currentIndex], normalFrameBuffer, magnifierFrameBuffer, true);
    }

    /**
     * Queued as a draw task. It needs framebuffer 1, where drawScrawlFbo renders the loaded
     * bitmap, and mixes currentTexture with it at the given progress into the framebuffer at
     * currentIndex, read when the task runs.
     */
    private void applyScrawlStrength(final float strength) {
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                if (!hasFramebuffer(1)) {
                    return;
                }
                scrawlEffect.setProgress(strength);
                bindFramebuffer(currentIndex);
                scrawlEffect.setTextures(currentTexture, textures[1], defaultPositionBuffer, defaultTexCoordBuffer);
            }
        });
    }

    /**
     * Both indices are read from the stack at queue time, not when the task runs; the local
     * currentIndex hides the inherited field of the same name. A current index of -1 routes to
     * onNoFboAvailable. Otherwise the next framebuffer is either cleared or given a copy of the
     * current one's texture.
     */
    public void applyFboState(final boolean clear) {
        final int nextIndex = fboStack.getNextFboIndex();
        final int currentIndex = fboStack.getCurrentFboIndex();
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                if (-1 == currentIndex) {
                    onNoFboAvailable();
                    return;
                }
                if (clear) {
                    clearFbos(nextIndex);
                } else {
                    bindFramebuffer(nextIndex);
                    textureTune.renderTexture(textures[currentIndex], defaultPositionBuffer, defaultTexCoordBuffer, true);
                }
            }
        });
    }

    /**
     * Checks the framebuffer at queue time, then hands the index to the subclass's drawFbo when
     * the task runs.
     */
    public void redrawCurrentFbo() {
        final int currentIndex = fboStack.getCurrentFboIndex();
        if (!hasFramebuffer(currentIndex)) {
            return;
        }
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                drawFbo(currentIndex);
            }
        });
    }

    /**
     * Unlike applyFboState, this reads the field currentIndex when the task runs, and copies
     * currentTexture into that framebuffer using the default buffers.
     */
    public void drawNextFbo() {
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                bindFramebuffer(currentIndex);
                textureTune.renderTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer, true);
            }
        });
    }

    /**
     * Uses positionBuffer and texCoordBuffer rather than the default buffers used for framebuffer
     * copies.
     */
    @Override
    protected void drawCurrent() {
        restoreViewport();
        textureTune.setInputTexture(currentTexture, positionBuffer, texCoordBuffer);
    }

    /**
     * Must be set before applyFboState, redrawCurrentFbo or drawBlurArea, which use it without a
     * null check.
     */
    public void setFboStack(FboStack fboStack) {
        this.fboStack = fboStack;
    }

    /**
     * Required for addBezierSegment to upload strokes; while null, segments pile up in the lists
     * without any renderer task.
     */
    public void setGlSurfaceView(MTGLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    /**
     * Converts pixel sizes to fractions of screen width. Padding top also uses the width;
     * updateFrameGeometry later multiplies it by viewportWidth/viewportHeight to turn it into a
     * vertical amount. Example: a 324 px frame on a 1080 px screen becomes 0.3.
     */
    public void setFrameMetrics(float maskWidth, float offsetX, float offsetY, float strokeWidth) {
        frameWidth2 = maskWidth / DensityUtils.getScreenWidth();
        framePaddingLeft = offsetX / DensityUtils.getScreenWidth();
        framePaddingTop = offsetY / DensityUtils.getScreenWidth();
        frameStrokeWidth = strokeWidth / DensityUtils.getScreenWidth();
    }

    /**
     * Each buffer holds 32 bytes, eight floats for four x,y corners. Passing null leaves the
     * buffers as they were, and the magnifier paths then return early because the view is null.
     */
    public void setMagnifierView(MagnifierFrameView magnifierView) {
        this.magnifierView = magnifierView;
        if (magnifierView != null) {
            normalFrameBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            magnifierFrameBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            setFrameMetrics(this.magnifierView.getFrameWidth(), this.magnifierView.getFramePaddingLeft(),
                    this.magnifierView.getFramePaddingTop(), this.magnifierView.getFrameStrokeWidth());
        }
    }

    /**
     * Places the magnifier quad in normalized device coordinates, where the screen spans 2 units
     * each way. Widths double, and vertical amounts are multiplied by viewportWidth/viewportHeight
     * so the quad is square in pixels; the border is inset on each side. Example on a 1080 by 1920
     * viewport with frame 0.3, padding 0.02 and border 0.005: width 0.6, height 0.3375, left
     * -0.955, right -0.365. Here top holds the lower y and bottom the upper.
     */
    public void updateFrameGeometry(boolean showAtLeft) {
        float frameWidthScaled = frameWidth2 * 2;
        float frameHeightScaled = viewportWidth * frameWidthScaled / viewportHeight;
        float paddingLeftScaled = 2 * framePaddingLeft;
        float paddingTopScaled = framePaddingTop * 2 * viewportWidth / viewportHeight;
        final float strokeVertical = frameStrokeWidth;
        float strokeHorizontal = viewportWidth * strokeVertical / viewportHeight;

        float left = paddingLeftScaled - 1 + strokeVertical;
        float top = 1 - frameHeightScaled - paddingTopScaled + strokeHorizontal;
        float right = frameWidthScaled - 1 + paddingLeftScaled - strokeVertical;
        float bottom = 1 - paddingTopScaled - strokeHorizontal;

        if (showAtLeft) {
            normalFrameVertices[0] = left;
            normalFrameVertices[1] = top;
            normalFrameVertices[2] = right;
            normalFrameVertices[3] = top;
            normalFrameVertices[4] = left;
            normalFrameVertices[5] = bottom;
            normalFrameVertices[6] = right;
            normalFrameVertices[7] = bottom;
        } else {
            // The right-side placement mirrors the left one about x = 0: mirroredLeft equals
            // -right and mirroredRight equals -left.
            float mirroredLeft = 1 - frameWidthScaled - paddingLeftScaled + strokeVertical;
            float mirroredRight = 1 - paddingLeftScaled - strokeVertical;
            normalFrameVertices[0] = mirroredLeft;
            normalFrameVertices[1] = top;
            normalFrameVertices[2] = mirroredRight;
            normalFrameVertices[3] = top;
            normalFrameVertices[4] = mirroredLeft;
            normalFrameVertices[5] = bottom;
            normalFrameVertices[6] = mirroredRight;
            normalFrameVertices[7] = bottom;
        }
        // clear resets position and limit so the eight floats overwrite the old corners; position
        // 0 then lets GL read from the start.
        normalFrameBuffer.clear();
        normalFrameBuffer.put(normalFrameVertices).position(0);
        this.magnifierOnLeft = showAtLeft;
    }

    /**
     * Sets margins and a square size in pixels on the view's layout params, which are cached on
     * first use so later calls change the same object. On the right the margin is mirrored: screen
     * 1080, frame 324 and padding 21 give 1080 - 324 - 21 = 735.
     */
    private void updateMagnifierLayout(boolean showOnLeft) {
        if (magnifierView == null) {
            return;
        }
        int screenWidth = DensityUtils.getScreenWidth();
        if (magnifierLayoutParams == null) {
            magnifierLayoutParams = (RelativeLayout.LayoutParams) magnifierView.getLayoutParams();
        }
        RelativeLayout.LayoutParams params = magnifierLayoutParams;
        int frameSize = (int) (frameWidth2 * screenWidth);
        int leftMargin = (int) (framePaddingLeft * screenWidth);
        int topMargin = (int) (framePaddingTop * screenWidth);
        if (showOnLeft) {
            params.topMargin = topMargin;
            params.leftMargin = leftMargin;
        } else {
            params.topMargin = topMargin;
            params.leftMargin = screenWidth - frameSize - leftMargin;
        }
        params.width = frameSize;
        params.height = frameSize;
        magnifierView.setLayoutParams(params);
    }

    /**
     * Scales the touch by scaleX/scaleY and maps it with (1 + v) / 2, so -1 goes to 0 and 1 to 1.
     * It then builds a region of computeFrameWidth by computeFrameHeight centred there, with y
     * flipped as 1 - y.
     */
    private void updateMagnifierVertices(float touchX, float touchY) {
        float left = (1 + touchX * scaleX) / 2;
        float top = (1 + touchY * scaleY) / 2;
        float half = computeFrameWidth() / 2;
        float halfHeight = computeFrameHeight() / 2;

        magnifierVertices[0] = left - half;   //left-top
        magnifierVertices[1] = 1 - (top - halfHeight);  //left-top
        magnifierVertices[2] = left + half;   //right-top
        magnifierVertices[3] = 1 - (top - halfHeight);  //right-top
        magnifierVertices[4] = left - half;   //left-bottom
        magnifierVertices[5] = 1 - (top + halfHeight);        //left-bottom
        magnifierVertices[6] = left + half;   //right-bottom
        magnifierVertices[7] = 1 - (top + halfHeight);        //right-bottom
        // Each check below slides the region back inside 0..1 at full size and records how far it
        // stuck out: negative past 0, positive past 1. Because isFrameWithinBounds is checked
        // first, a shift off the left edge cannot then trip the right check, and likewise for y.
        // Example: a left edge of -0.05 gives offsetX -0.05 and x spanning 0 to the frame width.
        offsetX = 0;
        offsetY = 0;
        if (magnifierVertices[0] < 0) {
            offsetX = magnifierVertices[0];
            magnifierVertices[0] = 0;
            magnifierVertices[4] = 0;
            magnifierVertices[2] = computeFrameWidth();
            magnifierVertices[6] = computeFrameWidth();
        }
        if (magnifierVertices[1] > 1) {
            offsetY = magnifierVertices[1] - 1;
            magnifierVertices[1] = 1;
            magnifierVertices[3] = 1;
            magnifierVertices[5] = 1 - computeFrameHeight();
            magnifierVertices[7] = 1 - computeFrameHeight();
        }
        if (magnifierVertices[6] > 1) {
            offsetX = magnifierVertices[6] - 1;
            magnifierVertices[6] = 1;
            magnifierVertices[2] = 1;
            magnifierVertices[0] = 1 - computeFrameWidth();
            magnifierVertices[4] = 1 - computeFrameWidth();
        }
        if (magnifierVertices[7] < 0) {
            offsetY = magnifierVertices[7];
            magnifierVertices[7] = 0;
            magnifierVertices[5] = 0;
            magnifierVertices[1] = computeFrameHeight();
            magnifierVertices[3] = computeFrameHeight();
        }

        // Turns the overhang into pixels of the image as fitted to the viewport. When the image is
        // wider than the viewport, its width is viewportWidth and its height viewportWidth / size;
        // otherwise its height is viewportHeight. strokeScale follows zoom. Example: an overhang
        // of -0.05 on a wide image in a 1080 px viewport at strokeScale 1 gives -54.
        float size = (float) frameWidth / frameHeight;
        if (size > (float) viewportWidth / viewportHeight) {
            offsetX = offsetX * viewportWidth * strokeScale;
            offsetY = offsetY * viewportWidth / size * strokeScale;
        } else {
            offsetX = offsetX * viewportHeight * size * strokeScale;
            offsetY = offsetY * viewportHeight * strokeScale;
        }
        magnifierFrameBuffer.clear();
        magnifierFrameBuffer.put(magnifierVertices).position(0);
    }

    /**
     * True when the sampled region is no wider and no taller than the whole texture, which the
     * clamping in updateMagnifierVertices relies on.
     */
    private boolean isFrameWithinBounds() {
        return !(computeFrameWidth() > 1) && !(computeFrameHeight() > 1);
    }

    /**
     * Takes the touch in view pixels and compares it with the magnifier's current margins; the
     * first call puts the view on the left. If the finger is above the view's bottom edge and on
     * the view's side of its inner edge, the view moves to the other side. Example: margin 21 and
     * size 324 give bounds 345, so a touch at (300, 100) sends a left view to the right.
     */
    private void updateMagnifierPosition(float touchX, float touchY) {
        if (magnifierView == null) {
            return;
        }
        if (magnifierLayoutParams == null) {
            magnifierLayoutParams = (RelativeLayout.LayoutParams) magnifierView.getLayoutParams();
        }
        if (!magnifierInitialized) {
            magnifierOnLeft = true;
            updateMagnifierLayout(true);
            magnifierInitialized = true;
        }
        RelativeLayout.LayoutParams params = magnifierLayoutParams;
        int leftBound = params.leftMargin;
        int rightBound = leftBound + params.width;
        int bottomBound = params.topMargin + params.height;
        if (magnifierOnLeft && touchX < rightBound && touchY < bottomBound) {
            magnifierOnLeft = false;
            updateMagnifierLayout(false);
        } else if (!magnifierOnLeft && touchX > leftBound && touchY < bottomBound) {
            magnifierOnLeft = true;
            updateMagnifierLayout(true);
        }
    }

    /**
     * Runs as an attach task. The old texture is deleted and the id is replaced by deleteTexture's
     * return value before loading, so if reading the asset throws, the id keeps that value and the
     * error is only printed.
     */
    public void loadCoverTexture(final Context context) {
        addAttachTask(new Runnable() {
            @Override
            public void run() {
                coverTextureId = BitmapUtils.deleteTexture(coverTextureId);
                try {
                    coverTextureId = BitmapUtils.loadAssetTexture("openglimagelib_texture/cover", context.getAssets());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignored until initScrawlEffect has created the filter.
     */
    public void setScrawlStrength(float scrawlStrength) {
        if (scrawlEffect != null) {
            applyScrawlStrength(scrawlStrength);
        }
    }

    /**
     * Converts a pixel width to a screen-width fraction, doubles it for the 2-unit device range
     * and adds 25%, then strokeScale shrinks it. Example: 40 px on a 1080 px screen gives
     * 40/1080*2*1.25 ≈ 0.0926, and at strokeScale 2 strokeWidth is about 0.0463.
     */
    public void setStrokeWidth(float width) {
        baseStrokeWidth = width / DensityUtils.getScreenWidth() * 2 * 1.25f;
        strokeWidth = baseStrokeWidth / strokeScale;
    }

    /**
     * Recomputes from baseStrokeWidth, so calling this and setStrokeWidth in either order yields
     * the same strokeWidth.
     */
    public void setStrokeScale(float strokeScale) {
        this.strokeScale = strokeScale;
        strokeWidth = baseStrokeWidth / strokeScale;
    }

    /**
     * The recycled check happens now, and a null or recycled bitmap is ignored. The upload runs
     * later as an attach task, replaces bitmapTextureId, and immediately renders the texture into
     * framebuffer 1 through drawScrawlFbo.
     */
    public void loadBitmapTexture(final Bitmap bitmap, final boolean bitmapReverse) {
        if (bitmap != null && !bitmap.isRecycled()) {
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    bitmapTextureId = BitmapUtils.deleteTexture(bitmapTextureId);
                    bitmapTextureId = BitmapUtils.loadBitmapTexture(bitmap, bitmapReverse);
                    drawScrawlFbo();
                }
            });
        }
    }

    /**
     * Passes the value to the blur filter as alpha; ignored before initBlurEffect.
     */
    public void setBlurIntensity(float blurRadius) {
        if (blurEffect != null) {
            blurEffect.setAlpha(blurRadius);
        }
    }

    /**
     * Called from applyFboState's task when the stack reports -1 as its current index.
     */
    protected abstract void onNoFboAvailable();

    public void setScrawlMode(ScrawlMode scrawlMode) {
        this.scrawlMode = scrawlMode;
    }

    protected abstract void drawScrawl();

    /**
     * Called by redrawCurrentFbo's task with an index already checked by hasFramebuffer.
     */
    protected abstract void drawFbo(int fboIndex);

    /**
     * Receives the regenerated index array of each uploaded batch from StrokeUploadTask.
     */
    protected abstract void setIndexBuffer(short[] indices);

    /**
     * Empty here, like the other setters with empty bodies below; they take effect only when a
     * subclass overrides them.
     */
    public void setKey(String key) {

    }

    public void setValue(String value) {

    }

    public void setColor(int r, int g, int b) {

    }

    public void setBlendPenTexture1(String path) {

    }

    public void setBlendPenTexture2(String path) {

    }

    public void setEffectStages(int filterStage, int penStage, int colorStage) {

    }

    public void setPenAlpha(float progress) {

    }

    public void setLutPath(String path) {

    }

    public void setAdjustPercent(double progress) {

    }

    /**
     * True when the strength changed, so the scrawl is drawn again.
     */
    public boolean updateStrength(float strength) {
        return false;
    }

    /**
     * Returns false here, as do selectArea and applyStep.
     */
    public boolean updateMaskDivisor(int strength) {
        return false;
    }

    public void setBrushTexture(String path) {

    }

    public void setBrushBitmap(Bitmap bitmap) {

    }

    public void setBrushAlpha(float alpha) {

    }

    public void setMaskTexture(String data) {

    }

    public void setEffect(String path) {

    }

    public void setScrawlParams(int spacing, int offset, int cornerRadius, int strokeWidth) {

    }

    public void setBlendMode(int mode) {

    }

    public void setOpacity(float opacity) {

    }

    public void setRotation(double rotation) {

    }

    public void setEraserSize(float eraserSize) {

    }

    public void onBitmapEvent(Bitmap bitmap) {

    }

    /**
     * Keeps the blur filter on the same matrix as the group, once that filter exists.
     */
    @Override
    public void setMatrix(float[] matrix) {
        super.setMatrix(matrix);
        if (blurEffect != null) {
            blurEffect.setMatrix(matrix);
        }
    }

    public void onLockStateChanged(EffectLockState newState) {

    }

    public void setSensibility(String sensibility) {

    }

    public boolean selectArea(int areaType) {
        return false;
    }

    public boolean applyStep(float step) {
        return false;
    }

    public void setStrength(double strength) {

    }

    /**
     * Smooths input with midpoint curves. With points a, b and c, the segment runs from mid(a,b)
     * to mid(b,c) with b as control, so consecutive segments meet at shared midpoints. Example:
     * (0,0), (2,0), (2,2) give a curve from (1,0) to (2,1) bending toward (2,0). A single point
     * draws nothing; getWidth and getHeight supply x and y.
     */
    public void onTouchPoint(Transform touchPoint, final MTGLSurfaceView glSurfaceView) {
        PointF currentPoint = new PointF(touchPoint.getWidth(), touchPoint.getHeight());
        if (recentPoints.size() == 3) {
            recentPoints.remove(0);
        }

        recentPoints.add(currentPoint);

        // With two points, the segment is a straight run from the first point to the midpoint,
        // because the control lies halfway along it; it ends where the first three-point segment
        // will begin.
        if (recentPoints.size() == 2) {
            PointF start = recentPoints.get(0);
            PointF end = midpoint(recentPoints.get(0), recentPoints.get(1));
            PointF control = midpoint(start, end);
            addBezierSegment(start, end, control, glSurfaceView);
        } else if (recentPoints.size() > 2) {
            PointF start = midpoint(recentPoints.get(0), recentPoints.get(1));
            PointF end = midpoint(recentPoints.get(1), recentPoints.get(2));
            PointF control = recentPoints.get(1);
            addBezierSegment(start, end, control, glSurfaceView);
        }
    }

    /**
     * Returns unless the scrawl is shown with a magnifier that fits. The view is moved on the
     * calling thread, while the vertex and offset updates go to the GL thread through queueEvent,
     * where the draw code reads those buffers.
     */
    public void onTouchMove(final Transform touchPoint, final GLSurfaceView glSurfaceView) {
        if (glSurfaceView == null || magnifierView == null || !isFrameWithinBounds() || showMode != BaseTuneGroup.ShowMode.SHOW_SCRAWL) {
            return;
        }
        updateMagnifierPosition(touchPoint.getOriginX(), touchPoint.getOriginY());
        final Transform p = touchPoint;
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                updateMagnifierVertices(p.getWidth(), p.getHeight());
                // magnifierOnLeft was just set by updateMagnifierPosition, so the screen quad
                // follows the side chosen for the view.
                updateFrameGeometry(magnifierOnLeft);
                magnifierView.setOffset(offsetX, offsetY);
            }
        });
    }

    /**
     * Creates the filter and adds it with addChild; until this runs, setScrawlStrength does
     * nothing.
     */
    public void initScrawlEffect() {
        scrawlEffect = new MixProgressFilter(this.context);
        addChild(scrawlEffect);
    }

    public void initBlurEffect() {
        blurEffect = new ScrawlAreaFilter(this.context);
        addChild(blurEffect);
    }

    /**
     * Frees both textures after the base class's own cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.deleteTexture(bitmapTextureId);
        BitmapUtils.deleteTexture(coverTextureId);
    }

    /**
     * Clears each listed framebuffer to opaque black. If any was cleared, it then restores the
     * clear color from BeautyConfig for later clears; an empty call binds and changes nothing.
     */
    protected void clearFbos(int... fboIndex) {
        if (fboIndex == null) {
            return;
        }
        for (int index : fboIndex) {
            bindFramebuffer(index);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(16384);
        }
        if (fboIndex.length != 0) {
            GLES20.glClearColor(BeautyConfig.colorR, BeautyConfig.colorG, BeautyConfig.colorB, 1.0f);
        }
    }

    /**
     * Holds the same lock as the append and snapshot code, so a pending task copies either the old
     * segments or none. Both counts return to 0, so the next upload starts from the first new
     * segment. Clearing the point window makes the next touch start a new line instead of joining
     * the old one.
     */
    public synchronized void resetStrokes() {
        lastPoint.x = 0;
        lastPoint.y = 0;
        strokeCount = 0;
        renderedStrokeCount = 0;
        vertexChunks = new ArrayList<>();
        texCoordChunks = new ArrayList<>();
        indexChunks = new ArrayList<>();
        recentPoints.clear();
    }

    /**
     * Queued onto the GL thread; the surface view passed in must be non-null whenever a magnifier
     * view is set.
     */
    public void clearMagnifier(GLSurfaceView glSurfaceView) {
        if (magnifierView != null) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    magnifierView.clear();
                }
            });
        }
    }

    /**
     * Scrawl modes draw the strokes and then the magnifier on top. SHOW_LOCK draws the framebuffer
     * first with the strokes over it, and any mode not listed falls back to drawFramebuffer.
     */
    protected void drawByShowMode() {
        if (showMode == ShowMode.SHOW_SCRAWL || showMode == ShowMode.SHOW_BLUR_AREA_AND_SCRAWL) {
            drawScrawl();
            drawMagnifierFrame();
        } else if (showMode == ShowMode.SHOW_ORI) {
            drawCurrent();
        } else if (showMode == ShowMode.SHOW_BLUR_AREA) {
            drawBlurArea();
        } else if (showMode == ShowMode.SHOW_LOCK) {
            drawFramebuffer();
            drawScrawl();
        } else {
            drawFramebuffer();
        }
    }

    /**
     * The stack's current framebuffer is the blur filter's second texture, next to
     * textures[currentIndex]; if that framebuffer does not exist, the framebuffer is drawn plainly
     * instead. Needs setFboStack.
     */
    protected void drawBlurArea() {
        if (blurEffect == null) {
            return;
        }
        int bitmapIndex = fboStack.getCurrentFboIndex();
        if (hasFramebuffer(bitmapIndex)) {
            restoreViewport();
            blurEffect.setTextures(textures[currentIndex], textures[bitmapIndex], positionBuffer, texCoordBuffer);
        } else {
            drawFramebuffer();
        }
    }

    protected void drawBlurAndScrawl() {
        if (showMode == ShowMode.SHOW_BLUR_AREA_AND_SCRAWL) {
            drawBlurArea();
        } else {
            drawFramebuffer();
        }
    }

    /**
     * Framebuffer 1 holds the loaded bitmap, which applyScrawlStrength mixes in as textures[1].
     */
    protected void drawScrawlFbo() {
        bindFramebuffer(1);
        textureTune.renderTexture(bitmapTextureId, defaultPositionBuffer, defaultTexCoordBuffer, true);
    }

    public int getGroupType() {
        return groupType;
    }

    public enum ScrawlMode {
        NONE,
        ERASER,
        SCRAWL_MILD,
        SCRAWL_SEVERE,
        R_CHANNEL_SCRAWL,
        G_CHANNEL_SCRAWL
    }

    /**
     * Carries one merged batch from the renderer task. Running it swaps in new direct buffers,
     * four bytes per float in native order, and gives the indices to setIndexBuffer.
     */
    class StrokeUploadTask implements Runnable {
        private float[] vertices, texCoords;
        private short[] indices;
        private int startIndex, endIndex;

        StrokeUploadTask(float[] vertices, float[] texCoords, short[] indices, int startIndex, int endIndex) {
            this.vertices = vertices;
            this.texCoords = texCoords;
            this.indices = indices;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public void run() {
            for (int i = startIndex; i < endIndex; i++) {

            }
            // New buffers are allocated on each run, replacing the previous batch's buffers in
            // these fields.
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            vertexBuffer.put(vertices).position(0);

            texCoordBuffer2 = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            texCoordBuffer2.put(texCoords).position(0);
            setIndexBuffer(indices);
        }
    }

}
