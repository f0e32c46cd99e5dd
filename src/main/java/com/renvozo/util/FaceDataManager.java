package com.renvozo.util;

import android.graphics.RectF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;

import java.util.ArrayList;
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
}
