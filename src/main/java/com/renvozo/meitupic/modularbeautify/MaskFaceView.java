/*
 * Shows detected faces as nine-patch frames over a shaded backdrop and lets the user pick one by
 * tapping. The caller passes face rectangles in view coordinates, keyed by face id, through
 * setFaceMap. onDraw cuts every rectangle out of the shade with a difference clip, then frames
 * each face, highlighting the one whose map position equals the index held by FaceDataManager. A
 * down event records the face under the finger. An up inside that face reports its key and the
 * current FaceType to the listener; when a listener exists, touches are then ignored until the
 * next setFaceMap.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.util.FaceDataManager;
import ui.BitmapUtils;
import display.DensityUtils;

public class MaskFaceView extends View {
    public enum FaceType {
        SELECT,
        IDENTIFY,
        ADJUST
    }

    /**
     * Both frame images are decoded once in init and stretched as nine-patches over each face
     * rectangle.
     */
    private Bitmap normalFrame, selectedFrame;
    private Paint borderPaint, framePaint;
    /**
     * 所有人脸区域
     */
    private SparseArray<RectF> faceMap = new SparseArray<>();
    /**
     * 被选中的人脸区域
     */
    private RectF selectedRect = new RectF();
    private final int selectLimit = 1;
    private float padding = 0;
    private float cornerRadius;

    /**
     * 被选中人脸的index
     */
    private int selectedIndex = -1;

    /**
     * 是否响应触摸事件
     */
    private boolean touchEnabled = true;

    /**
     * 人脸框外的阴影区，使用 {@link Path#addRect(RectF, Path.Direction)}
     * 将所有框选出来的人脸框区域添加到该路径中，并进行裁切
     */
    private Path clipPath = new Path();

    /**
     * 人脸框点击监听
     */
    private SelectFaceListener selectListener;

    /**
     * Sent with every selection; setFaceType ignores null.
     */
    private FaceType faceType = FaceType.IDENTIFY;

    public MaskFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MaskFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Forces a software layer, which supports the DIFFERENCE path clip used in onDraw. An
     * exception here is only printed, and setup continues.
     */
    private void init() {
        try {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBackgroundColor(Color.TRANSPARENT);

        normalFrame = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty__bg_choose_face_frame);
        selectedFrame = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty__bg_choosed_face_frame);

        float borderWidth = DensityUtils.dpToPx(getContext(), 1.5f);
        float dashLength = DensityUtils.dpToPx(getContext(), 4f);

        // 白色不透明度为50%的虚线边框Paint
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(getResources().getColor(R.color.meitu_beauty__white50));
        // DashPathEffect专用于实现虚线直线功能
        DashPathEffect dashEffect = new DashPathEffect(new float[]{dashLength, dashLength, dashLength, dashLength}, 1);
        borderPaint.setPathEffect(dashEffect);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setFilterBitmap(true);

        padding = DensityUtils.dpToPx(getContext(), 4f);
        cornerRadius = DensityUtils.dpToPx(getContext(), 11f);
    }

    /**
     * Stretches the unselected nine-patch over a copy of rect. Only drawStyle 1 draws anything,
     * and nothing is drawn when BitmapUtils.isUsable rejects the frame.
     */
    public void drawNormalFrame(Canvas canvas, int drawStyle, RectF rect) {
        RectF rectF = new RectF();
        rectF.left = rect.left;
        rectF.top = rect.top;
        rectF.bottom = rect.bottom;
        rectF.right = rect.right;

        if (drawStyle == 1) {
            if (BitmapUtils.isUsable(normalFrame)) {
                NinePatch np = new NinePatch(normalFrame, normalFrame.getNinePatchChunk(), null);
                np.setPaint(framePaint);
                np.draw(canvas, rectF);
            }
        }
    }

    /**
     * Same as drawNormalFrame, but with the selected-state nine-patch.
     */
    public void drawSelectedFrame(Canvas canvas, int drawStyle, RectF rect) {
        RectF rectF = new RectF();
        rectF.left = rect.left;
        rectF.top = rect.top;
        rectF.bottom = rect.bottom;
        rectF.right = rect.right;

        if (drawStyle == 1) {
            if (BitmapUtils.isUsable(selectedFrame)) {
                NinePatch np = new NinePatch(selectedFrame, selectedFrame.getNinePatchChunk(), null);
                np.setPaint(framePaint);
                np.draw(canvas, rectF);
            }
        }
    }

    /**
     * Scans faces in SparseArray order, which is ascending key, and stores the first rectangle
     * containing the point, with its key, as the selection. Overlapping faces therefore resolve to
     * the lowest key. A miss leaves the previous selection in place.
     */
    public boolean findFaceAt(float x, float y) {
        if (faceMap != null && faceMap.size() > 0) {
            for (int i = 0, size = faceMap.size(); i < size; i++) {
                RectF data = faceMap.valueAt(i);
                int number = faceMap.keyAt(i);
                if (data != null && data.contains(x, y)) {
                    selectedRect = data;
                    selectedIndex = number;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the map field itself, so changes made by the caller show on the next draw.
     */
    public SparseArray<RectF> getFaceMap() {
        return faceMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rebuilt on every draw, so the holes always match the current map.
        clipPath.reset();
        if (faceMap != null && faceMap.size() > 0) {
            for (int i = 0, size = faceMap.size(); i < size; i++) {
                RectF matchRect = faceMap.valueAt(i);
                if (matchRect != null) {
                    clipPath.addRect(matchRect, Path.Direction.CW);
                }
            }

            //绘制背景
            canvas.save();

            // Shades everything outside the union of the face rectangles; save and restore confine
            // the clip to this fill.
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            canvas.drawColor(getResources().getColor(R.color.meitu_beauty__face_detect_bc));
            canvas.restore();

            // The loop position i, not the face key, is compared with FaceDataManager's selected
            // index.
            for (int i = 0, size = faceMap.size(); i < size; i++) {
                RectF data = faceMap.valueAt(i);
                if (data != null) {
                    //绘制框出来的identify rect
                    if (i == FaceDataManager.getInstance().getSelectedFaceIndex()) {
                        drawSelectedFrame(canvas, 1, data);
                    } else {
                        drawNormalFrame(canvas, 1, data);
                    }
                }
            }
        }
        super.onDraw(canvas);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when disabled, so events are consumed and not passed to views below.
        if (!touchEnabled) {
            return true;
        }

        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (findFaceAt(x, y)) {
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Fires only when the finger lifts inside the rectangle found on down. After
                // setFaceMap the rectangle is empty, and an empty RectF contains no point, so
                // nothing fires until a face has been hit.
                if (selectedRect != null && selectedRect.contains(x, y)) {
                    if (selectListener != null) {
                        selectListener.onFaceSelected(selectedIndex, faceType);
                        touchEnabled = false;
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Re-enables touch and empties the selected rectangle but keeps selectedIndex; the array is
     * stored by reference, not copied.
     */
    public void setFaceMap(SparseArray<RectF> faceRects) {
        touchEnabled = true;
        selectedRect = new RectF();
        faceMap = faceRects;
        invalidate();
    }

    public void setFaceType(FaceType type) {
        if (type != null) {
            this.faceType = type;
        }
    }

    public void setSelectFaceListener(SelectFaceListener listener) {
        this.selectListener = listener;
    }

    public interface SelectFaceListener {
        /**
         * 选中某个人脸
         *
         * @param index    选中的人脸key
         * @param faceType FaceType
         */
        void onFaceSelected(int index, FaceType faceType);
    }
}
