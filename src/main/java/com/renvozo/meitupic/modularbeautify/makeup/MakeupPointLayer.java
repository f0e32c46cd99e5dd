/*
 * Draws adjustable makeup points over the image shown by a MultiFaceBaseView and lets one finger
 * drag a single point at a time. Points arrive normalized to 0..1 through setPoints and are kept
 * in image pixels. They are mapped to view coordinates with the container's bitmap matrix for
 * drawing and hit testing, and mapped back through its inverse when dragged; getNormalizedPoints
 * divides them back into 0..1. A touch down selects the nearest point within 30dp and moves drag
 * it. A lifted, cancelled or second finger clears the selection, and each change repaints the
 * container and notifies listeners. With a paired extra point selected, only that pair is drawn,
 * and dragging a first-group point carries its partner.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.PointBean;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.util.TouchGeometry;
import com.renvozo.view.MultiFaceBaseView;

import app.bitmap.BitmapUtil;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 妆容的点位调整图层类
 */
public class MakeupPointLayer extends MakeupLayer {

    public static String TAG = "MakeupPointLayer";

    /**
     * 30dp 换算成像素
     */
    private static final float maxHitDistance = DensityUtils.getDensity() * 30;

    private boolean enabled;
    private List<PointLayerListener> listeners;

    private HashMap<String, PointBean> pointCache;
    private HashMap<String, PointBean> scaledPoints;
    /**
     * The points shown and edited, keyed by the ids in pointIds. Values are the same objects as in
     * scaledPoints and are changed in place by dragging; an id absent from the source maps to
     * null, which every loop skips.
     */
    private Map<String, PointBean> points;
    private Map<String, PointBean> sourcePoints;
    /**
     * Scratch point overwritten by each mapToView call, so its value only holds until the next
     * mapping.
     */
    private PointBean tempPoint;
    private Matrix drawMatrix;
    private Paint bitmapPaint;
    private Paint linePaint;
    private Handler handler;
    private Bitmap normalBitmap;
    private Bitmap checkedBitmap;
    /**
     * A value taken from points, not a copy, so movePoint edits the stored point directly.
     */
    private PointBean selectedPoint;
    private float downX, downY;
    private final float ringRadius = DensityUtils.getDisplayDensity(BaseApplication.getApplication()) * 3.5f;
    private final float fillRadius = DensityUtils.getDisplayDensity(BaseApplication.getApplication()) * 5f;
    private final float ringStrokeWidth = DensityUtils.getDisplayDensity(BaseApplication.getApplication()) * 1.5f;
    private final float lineStrokeWidth = DensityUtils.getDisplayDensity(BaseApplication.getApplication()) * 1f;
    /**
     * Position where the last accepted move was applied. Moves below the container's minimum
     * distance leave it unchanged, so small steps add up until they pass the threshold.
     */
    private float lastX, lastY;
    private boolean copyAll = false;
    private float moveX, moveY;
    private PointBean linePointA = new PointBean();
    private PointBean linePointB = new PointBean();
    /**
     * Image position of the selected point at the previous draw; drawPoints shifts a paired point
     * by the difference between this and the selected point.
     */
    private PointBean anchorPoint = new PointBean();
    private String pointIds[] = MakeupPointConfig.allPoints;

    public MakeupPointLayer(MultiFaceBaseView container) {
        super(container);
        initResources();
    }

    /**
     * Takes two view-space points and draws only while the selected point is an extra point. It
     * joins them with a white line and draws a dashed circle around the first whose radius is
     * their distance, e.g. (100, 100) and (130, 140) give 50. It then draws a filled colored disk
     * with a white ring at the second, and a smaller white ring at the first. The path effect is
     * cleared before the fills so they are not dashed.
     */
    private void drawPair(Canvas canvas, PointBean pointBean1, PointBean pointBean2) {
        if (points == null || points.size() == 0 || selectedPoint == null || pointBean1 == null || pointBean2 == null) {
            return;
        }

        float scale = getPointScale();
        String curPoint = selectedPoint.getPointName();

        if (MakeupPointConfig.extraPointsList.contains(curPoint)) {
            linePaint.setStrokeWidth(lineStrokeWidth);
            linePaint.setColor(Color.WHITE);
            canvas.drawLine(pointBean1.getPointX(), pointBean1.getPointY(), pointBean2.getPointX(), pointBean2.getPointY(), linePaint);

            DashPathEffect dashPath = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
            linePaint.setPathEffect(dashPath);
            linePaint.setStyle(Paint.Style.STROKE);
            float dtX = pointBean1.getPointX() - pointBean2.getPointX();
            float dtY = pointBean1.getPointY() - pointBean2.getPointY();
            float radius = (float) Math.sqrt(dtX * dtX + dtY * dtY);
            canvas.drawCircle(pointBean1.getPointX(), pointBean1.getPointY(), radius, linePaint);
            linePaint.setPathEffect(null);
            linePaint.setColor(BaseApplication.getApplication().getResources().getColor(R.color.meitu_beauty__color_ff5b40));
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pointBean2.getPointX(), pointBean2.getPointY(), fillRadius * scale, linePaint);

            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(ringStrokeWidth);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pointBean2.getPointX(), pointBean2.getPointY(), fillRadius * scale, linePaint);

            canvas.drawCircle(pointBean1.getPointX(), pointBean1.getPointY(), ringRadius * scale, linePaint);
        }
    }

    /**
     * Centers the bitmap on (x, y) by scaling first and then translating by half the scaled size,
     * so a 20 px bitmap at scale 0.5 spans (x - 5, y - 5) to (x + 5, y + 5).
     */
    private void drawBitmapAt(Canvas canvas, Bitmap bitmap, float x, float y, float scale) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        drawMatrix.reset();
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(x - width / 2, y - height / 2);
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
    }

    private void drawPoints(Canvas canvas) {
        if (points == null || points.isEmpty()) {
            return;
        }

        // Pair mode: with an extra point selected, only that point and its partner are drawn and
        // every other point is hidden.
        if (selectedPoint != null && anchorPoint != null && MakeupPointConfig.extraPointsList.contains(selectedPoint.getPointName())) {
            PointBean pointBean1;
            PointBean pointBean2;
            String tempString = selectedPoint.getPointName();

            // A first-group point drives its partner, found at the same index in
            // extraPointsSecond. The partner moves by how far the selected point travelled since
            // the last draw, then the anchor catches up, so each movement is applied once.
            if (MakeupPointConfig.extraPointsFirst.contains(tempString)) {
                pointBean1 = points.get(tempString);
                float dtX = selectedPoint.getPointX() - anchorPoint.getPointX();
                float dtY = selectedPoint.getPointY() - anchorPoint.getPointY();
                if (MakeupPointConfig.extraPointsFirst.get(0).equals(tempString)) {
                    pointBean2 = points.get(MakeupPointConfig.extraPointsSecond.get(0));
                } else {
                    pointBean2 = points.get(MakeupPointConfig.extraPointsSecond.get(1));
                }
                pointBean2.set(pointBean2.getPointX() + dtX, pointBean2.getPointY() + dtY);
                anchorPoint.set(selectedPoint.getPointX(), selectedPoint.getPointY());
            } else {
                // A second-group point moves alone; its first-group partner is found by index and
                // left where it is.
                pointBean2 = points.get(tempString);
                if (MakeupPointConfig.extraPointsSecond.get(0).equals(tempString)) {
                    pointBean1 = points.get(MakeupPointConfig.extraPointsFirst.get(0));
                } else {
                    pointBean1 = points.get(MakeupPointConfig.extraPointsFirst.get(1));
                }
            }
            mapToView(linePointA, pointBean1);
            mapToView(linePointB, pointBean2);
            drawPair(canvas, linePointA, linePointB);
            return;
        }

        float pointScale = getPointScale();

        // Normal mode: every point but the selected one is drawn at getPointScale, second-group
        // extra points as filled colored disks and the rest as the normal marker bitmap.
        for (Map.Entry<String, PointBean> entry : points.entrySet()) {
            PointBean pointBean = entry.getValue();
            if (pointBean == null || pointBean.equals(selectedPoint)) {
                continue;
            }

            mapToView(tempPoint, pointBean);
            if (MakeupPointConfig.extraPointsSecond.contains(pointBean.getPointName())) {

                linePaint.setPathEffect(null);
                linePaint.setColor(getContainer().getResources().getColor(R.color.meitu_beauty__color_ff5b40));
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(tempPoint.getPointX(), tempPoint.getPointY(), fillRadius * pointScale, linePaint);
            } else {
                drawBitmapAt(canvas, normalBitmap, tempPoint.getPointX(), tempPoint.getPointY(), pointScale);
            }
        }

        // The selected point is drawn last, on top, with the checked bitmap at scale 1 instead of
        // the zoom-dependent scale.
        if (selectedPoint != null) {
            mapToView(tempPoint, selectedPoint);
            drawBitmapAt(canvas, checkedBitmap, tempPoint.getPointX(), tempPoint.getPointY(), 1f);
        }
    }

    /**
     * Takes the inverse of the container scale, caps it at 2.5, then halves it. Scale 2 gives 0.5
     * and then 0.25; scale 0.25 gives 4, capped to 2.5, then 1.25, so markers shrink as the view
     * zooms in and never exceed 1.25.
     */
    private float getPointScale() {
        float pointScale = 1 / getContainer().getScale();
        pointScale = ((pointScale <= 2.5f) ? pointScale : 2.5f) / 2f;
        return pointScale;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Compares the touch, in view coordinates, with every non-null point mapped to view space. A
     * negative minDistance marks that nothing has been measured yet, and on a tie the point met
     * first in the map's iteration wins. The winner is dropped when it lies farther than
     * maxHitDistance.
     */
    private PointBean findNearestPoint(float x, float y) {
        if (points == null || points.isEmpty()) {
            return null;
        }

        PointBean nearest = null;
        float minDistance = -1f;

        for (Map.Entry<String, PointBean> entry : points.entrySet()) {
            PointBean pointBean = entry.getValue();
            if (pointBean == null) {
                continue;
            }
            mapToView(tempPoint, pointBean);
            float distance = distance(tempPoint.getPointX(), tempPoint.getPointY(), x, y);
            if (minDistance < 0 || minDistance > distance) {
                nearest = pointBean;
                minDistance = distance;
            }
        }

        if (minDistance > maxHitDistance) {
            nearest = null;
        }

        return nearest;
    }

    /**
     * The normal marker is scaled to 20 by 20 once here; the checked marker keeps its decoded
     * size.
     */
    private void initResources() {
        normalBitmap = BitmapFactory.decodeResource(getContainer().getResources(),
                R.drawable.meitu_makeup__weitiao_keypoint_normal);
        normalBitmap = BitmapUtil.scaleBitmap(normalBitmap, 20, 20, true, true);
        checkedBitmap = BitmapFactory.decodeResource(getContainer().getResources(),
                R.drawable.meitu_makeup__weitiao_keypoint_keypoint_check);
        pointCache = new HashMap<>();
        tempPoint = new PointBean();
        drawMatrix = new Matrix();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setFilterBitmap(true);
        handler = new Handler();
    }

    /**
     * Maps image pixels to view coordinates through the container's bitmap matrix; mapToImage
     * below does the reverse through the inverted image matrix.
     */
    private void mapToView(PointBean dst, PointBean src) {
        Matrix matrix = getContainer().getBitmapMatrix();
        float[] tempPoints = new float[2];
        matrix.mapPoints(tempPoints, new float[]{src.getPointX(), src.getPointY()});
        dst.set(tempPoints[0], tempPoints[1]);
    }

    private void mapToImage(PointBean dst, PointBean src) {
        Matrix matrix = getContainer().getImageInvertMatrix();
        float[] tempPoints = new float[2];
        matrix.mapPoints(tempPoints, new float[]{src.getPointX(), src.getPointY()});
        dst.set(tempPoints[0], tempPoints[1]);
    }

    /**
     * 将该点移动该距离.
     */
    private void movePoint(PointBean point, float dx, float dy) {
        // dx and dy are the previous finger position minus the current one, so subtracting them
        // moves the point with the finger. A finger going from (200, 300) to (210, 295) passes
        // (-10, 5), shifting the point by (+10, -5) on screen.
        mapToView(tempPoint, point);
        tempPoint.set(tempPoint.getPointX() - dx, tempPoint.getPointY() - dy);
        mapToImage(point, tempPoint);

        // The new image position is clamped to 0..width and 0..height of the bitmap, so a point
        // stays on the image.
        if (point.getPointX() < 0) {
            point.setPointX(0);
        } else if (point.getPointX() > getContainer().getBitmapWidth()) {
            point.setPointX(getContainer().getBitmapWidth());
        }

        if (point.getPointY() < 0) {
            point.setPointY(0);
        } else if (point.getPointY() > getContainer().getBitmapHeight()) {
            point.setPointY(getContainer().getBitmapHeight());
        }
    }

    /**
     * Notifies and repaints only when something was selected, so a repeated up or cancel reports
     * nothing.
     */
    private void clearSelection() {
        if (selectedPoint != null) {
            selectedPoint = null;
            if (listeners != null && listeners.size() > 0) {
                for (PointLayerListener listener : listeners) {
                    listener.onPointCleared();
                }
            }
            getContainer().invalidate();
        }
    }

    /**
     * Replaces the selection with the nearest hit. The anchor starts at the chosen point so the
     * first pair-mode draw shifts nothing, and listeners hear onPointSelected only on a hit.
     */
    private void selectPoint(float x, float y) {
        selectedPoint = findNearestPoint(x, y);
        anchorPoint.set(selectedPoint);

        if (selectedPoint != null) {
            getContainer().invalidate();

            if (listeners != null && listeners.size() > 0) {
                for (PointLayerListener listener : listeners) {
                    listener.onPointSelected();
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawPoints(canvas);
    }

    /**
     * Returns new PointBean objects divided by the bitmap size, the inverse of setPoints: (540,
     * 960) on a 1080 x 1920 bitmap becomes (0.5, 0.5). Null-valued ids are left out, and the map
     * is empty when there are no points or the bitmap has zero size.
     */
    public HashMap<String, PointBean> getNormalizedPoints() {
        HashMap<String, PointBean> map = new HashMap<>();
        if (points == null || points.isEmpty()) {
            return map;
        }

        float imageWidth = getContainer().getBitmapWidth();
        float imageHeight = getContainer().getBitmapHeight();

        if (imageWidth == 0 || imageHeight == 0) {
            return map;
        }

        for (Map.Entry<String, PointBean> entry : points.entrySet()) {
            String key = entry.getKey();
            PointBean pointBean = entry.getValue();
            if (pointBean == null) {
                continue;
            }
            PointBean normalizedPointBean = new PointBean(
                    pointBean.getPointX() / imageWidth,
                    pointBean.getPointY() / imageHeight
            );
            normalizedPointBean.setPointName(pointBean.getPointName());
            map.put(key, normalizedPointBean);
        }

        return map;
    }

    public boolean containsId(String[] pointIds, String id) {
        List<String> list = Arrays.asList(pointIds);
        return list.contains(id);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

        // Masking off the pointer index makes a second finger's down arrive as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                // Selection and the region report are decided on the down event alone. Brow ids
                // are tested first, so ids shared by an eye group and browPoints are reported as
                // brow.
                selectPoint(downX, downY);
                if (selectedPoint != null) {
                    if (containsId(MakeupPointConfig.browPoints, selectedPoint.getPointName())) {
                        EventReporter.onEvent("mr_makeupfacead", "部位", "眉毛");
                    } else if (containsId(MakeupPointConfig.leftEyePoints, selectedPoint.getPointName()) || containsId(MakeupPointConfig.rightEyePoints, selectedPoint.getPointName())) {
                        EventReporter.onEvent("mr_makeupfacead", "部位", "眼睛");
                    } else if (containsId(MakeupPointConfig.lipPoints, selectedPoint.getPointName())) {
                        EventReporter.onEvent("mr_makeupfacead", "部位", "嘴巴");
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any drag, so a multi-finger gesture never moves a point.
                clearSelection();
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                moveY = event.getY();

                //移动量太小不做处理
                float fingerMoveDis = TouchGeometry.distance(moveX, lastX, moveY, lastY);
                if (fingerMoveDis < getContainer().getMinMoveDis()) {
                    // Returning before lastX and lastY are updated keeps the small movement
                    // pending until it has grown past the threshold.
                    return;
                }
                if (selectedPoint != null) {
                    movePoint(selectedPoint, lastX - moveX, lastY - moveY);
                    getContainer().invalidate();
                }
                lastX = moveX;
                lastY = moveY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearSelection();
                break;
        }
    }

    public void setCopyAll(boolean copyAll) {
        this.copyAll = copyAll;
    }

    /**
     * The list is created on first use; adding the same listener twice gets it notified twice.
     */
    public void addListener(PointLayerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
    }

    /**
     * Expects coordinates normalized to 0..1 and scales them by the bitmap size, e.g. (0.5, 0.25)
     * on a 1000 x 800 bitmap becomes (500, 200). With width or height 0 the source is stored but
     * nothing is scaled, so the bitmap must already be sized. Nameless entries are skipped and
     * entries are keyed by point name, not by map key. The points map survives across calls; its
     * entries are overwritten, not cleared.
     */
    public void setPoints(Map<String, PointBean> sourcePoints) {
        this.sourcePoints = sourcePoints;

        if (sourcePoints == null) {
            return;
        }

        if (points == null) {
            points = new HashMap<>();
        }

        float width = getContainer().getBitmapWidth();
        float height = getContainer().getBitmapHeight();

        if (width == 0 || height == 0) {
            return;
        }

        scaledPoints = new HashMap<>();

        for (Map.Entry<String, PointBean> entry : sourcePoints.entrySet()) {
            PointBean tempBean = entry.getValue();
            if (tempBean == null || TextUtils.isEmpty(tempBean.getPointName())) {
                continue;
            }

            PointBean scaledBean = new PointBean();
            scaledBean.set(tempBean.getPointX() * width, tempBean.getPointY() * height);
            scaledBean.setPointName(tempBean.getPointName());
            scaledPoints.put(tempBean.getPointName(), scaledBean);
        }

        if (copyAll) {
            for (int i = 0; i < pointIds.length; i++) {
                points.put(pointIds[i], scaledPoints.get(pointIds[i]));
            }
        } else {
            for (int i = 0; i < pointIds.length; i++) {
                points.put(pointIds[i], scaledPoints.get(pointIds[i]));
            }
        }
    }

    /**
     * onPointSelected follows a touch down that hits a point; onPointCleared follows the loss of a
     * selection to a lifted, cancelled or second finger.
     */
    public interface PointLayerListener {
        void onPointSelected();

        void onPointCleared();
    }
}
