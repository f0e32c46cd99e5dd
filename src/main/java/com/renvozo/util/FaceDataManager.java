package com.renvozo.util;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.bean.PointBean;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The faces of the image being edited, shared by the beauty screens: the detection result, the
 * size of the image it belongs to, each face's bounds in that image's pixels, and the face the
 * user chose.
 */
public final class FaceDataManager {

    private static final FaceDataManager INSTANCE = new FaceDataManager();

    private MTFaceData faceData;
    private int imageWidth;
    private int imageHeight;
    private final List<RectF> faceRects = new ArrayList<>();
    private int selectedIndex;
    private int mode;

    private FaceDataManager() {
    }

    public static FaceDataManager getInstance() {
        return INSTANCE;
    }

    /** Takes the faces found in an image of the given size; the first face is chosen. */
    public synchronized void setFaceData(MTFaceData data, int width, int height) {
        faceData = data;
        imageWidth = width;
        imageHeight = height;
        selectedIndex = 0;
        calculateFaceRects();
    }

    /** Takes the faces, in the size of the image they were detected in. */
    public void setFaceData(MTFaceData data) {
        setFaceData(data, data == null ? 0 : data.getDetectWidth(), data == null ? 0 : data.getDetectHeight());
    }

    public void initFaceData(MTFaceData data, int width, int height) {
        setFaceData(data, width, height);
    }

    public void init(MTFaceData data, int width, int height) {
        setFaceData(data, width, height);
    }

    /** Takes new faces of the same image, keeping the chosen face when it is still there. */
    public synchronized void updateFaceData(MTFaceData data, int width, int height) {
        int keep = selectedIndex;
        setFaceData(data, width, height);
        selectedIndex = keep < getFaceCount() ? keep : 0;
    }

    /** The effect engine's points of the held faces (none without faces). */
    public synchronized InterPoint getInterPoint() {
        InterPoint points = new InterPoint();
        if (faceData != null) {
            points.run(NativeBitmap.createBitmap(), FaceUtil.toEffectFaceData(faceData));
        }
        return points;
    }

    public synchronized MTFaceData getFaceData() {
        return faceData;
    }

    public MTFaceData getEditedFaceData() {
        return getFaceData();
    }

    /** Works the faces' bounds out again from the face data. */
    public synchronized void calculateFaceRects() {
        faceRects.clear();
        if (faceData == null) {
            return;
        }
        for (RectF relative : faceData.getFaceRects()) {
            faceRects.add(new RectF(relative.left * imageWidth, relative.top * imageHeight,
                    relative.right * imageWidth, relative.bottom * imageHeight));
        }
    }

    public void updateFaceRects() {
        calculateFaceRects();
    }

    public void prepare() {
        calculateFaceRects();
    }

    public void prepareFaceData() {
        calculateFaceRects();
    }

    public void applyFaceData() {
        calculateFaceRects();
    }

    public synchronized int getFaceCount() {
        return faceData == null ? 0 : faceData.getFaceCounts();
    }

    /** Copies of the faces' bounds, in the image's pixels. */
    public synchronized List<RectF> getFaceRects() {
        List<RectF> copies = new ArrayList<>();
        for (RectF rect : faceRects) {
            copies.add(new RectF(rect));
        }
        return copies;
    }

    /** A copy of the face's bounds, or null when there is no such face. */
    public synchronized RectF getFaceRect(int index) {
        return index >= 0 && index < faceRects.size() ? new RectF(faceRects.get(index)) : null;
    }

    public RectF getFaceBounds(int index) {
        return getFaceRect(index);
    }

    public synchronized void setSelectedFace(int index) {
        selectedIndex = index;
    }

    public void setSelectedFaceIndex(int index) {
        setSelectedFace(index);
    }

    public void setSelectedIndex(int index) {
        setSelectedFace(index);
    }

    public void setCurrentFace(int index) {
        setSelectedFace(index);
    }

    public void setCurrentFaceIndex(int index) {
        setSelectedFace(index);
    }

    public void setCurrentIndex(int index) {
        setSelectedFace(index);
    }

    public void setEditFaceIndex(int index) {
        setSelectedFace(index);
    }

    public void selectFace(int index) {
        setSelectedFace(index);
    }

    public synchronized int getSelectedFace() {
        return selectedIndex;
    }

    public int getSelectedFaceIndex() {
        return getSelectedFace();
    }

    public int getSelectedIndex() {
        return getSelectedFace();
    }

    /** The editing mode of the screen that uses the faces (0 for the whole image). */
    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The face's landmarks keyed by their index ("0", "1", ...), each relative to the detected image's size
     * (0..1); empty when there is no such face.
     */
    public synchronized HashMap<String, PointBean> getPoints(int faceIndex) {
        HashMap<String, PointBean> points = new HashMap<>();
        PointF[] landmarks = landmarksOf(faceIndex);
        if (landmarks == null || faceData.getDetectWidth() <= 0 || faceData.getDetectHeight() <= 0) {
            return points;
        }
        for (int i = 0; i < landmarks.length; i++) {
            PointBean point = new PointBean(landmarks[i].x / faceData.getDetectWidth(), landmarks[i].y / faceData.getDetectHeight());
            point.setPointName(String.valueOf(i));
            points.put(point.getPointName(), point);
        }
        return points;
    }

    /** Writes edited landmarks (as getPoints hands them out) back into the face. */
    public synchronized void savePoints(HashMap<String, PointBean> points, int faceIndex) {
        PointF[] landmarks = landmarksOf(faceIndex);
        if (landmarks == null || points == null) {
            return;
        }
        for (java.util.Map.Entry<String, PointBean> entry : points.entrySet()) {
            int i = Integer.parseInt(entry.getKey());
            if (entry.getValue() != null && i >= 0 && i < landmarks.length) {
                landmarks[i] = new PointF(entry.getValue().getPointX() * faceData.getDetectWidth(),
                        entry.getValue().getPointY() * faceData.getDetectHeight());
            }
        }
    }

    /** Bounds of the face's lips (landmarks 86 to 105), in the image's pixels (the face's bounds without them). */
    public RectF getMouthBounds(int faceIndex) {
        return boundsOf(faceIndex, 86, 105);
    }

    /** Bounds of the face's eyes (landmarks 51 to 69), in the image's pixels. */
    public RectF getEyeBounds(int faceIndex) {
        return boundsOf(faceIndex, 51, 69);
    }

    /** Bounds of the face's eyebrows (landmarks 33 to 50), in the image's pixels. */
    public RectF getEyebrowBounds(int faceIndex) {
        return boundsOf(faceIndex, 33, 50);
    }

    private synchronized RectF boundsOf(int faceIndex, int first, int last) {
        PointF[] landmarks = landmarksOf(faceIndex);
        if (landmarks == null || landmarks.length <= last || faceData.getDetectWidth() <= 0 || faceData.getDetectHeight() <= 0) {
            return getFaceRect(faceIndex);
        }
        float scaleX = (float) imageWidth / faceData.getDetectWidth();
        float scaleY = (float) imageHeight / faceData.getDetectHeight();
        RectF bounds = new RectF(landmarks[first].x, landmarks[first].y, landmarks[first].x, landmarks[first].y);
        for (int i = first + 1; i <= last; i++) {
            bounds.union(landmarks[i].x, landmarks[i].y);
        }
        return new RectF(bounds.left * scaleX, bounds.top * scaleY, bounds.right * scaleX, bounds.bottom * scaleY);
    }

    private PointF[] landmarksOf(int faceIndex) {
        if (faceData == null || faceIndex < 0 || faceIndex >= faceData.getFaceCounts()) {
            return null;
        }
        return faceData.getFaceFeautures().get(faceIndex).facePoints;
    }
}
