package com.renvozo.meitupic.meltenor.core.sticker;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.widget.DragImageLocationInfo;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;

import java.util.List;

/**
 * Where a text sticker starts on a photo, for the face part it sticks to (StickerEntity's
 * STICKER_POS_*): a location in the landmarks' coordinates (their image is detectWidth wide),
 * placed and sized on the box that the face's landmarks span. Ears, cheeks and earlobes take the
 * side that leftOrRight names (STICKER_POS_LR_RIGHT the right one, else the left). With no
 * landmarks there is no location (null) and the view places the sticker itself. The vertical
 * positions (9 to 11) ignore the face: top, middle or bottom of a photo one unit wide.
 */
public final class StickerLayoutHelper {

    private static final StickerLayoutHelper INSTANCE = new StickerLayoutHelper();

    public static StickerLayoutHelper getInstance() {
        return INSTANCE;
    }

    /** x, y: the sticker's centre in face widths/heights from the face's centre; widthRatio: its width in face widths. */
    @Nullable
    private static DragImageLocationInfo locate(List<PointF> landmarks, float detectWidth, float x, float y, float widthRatio) {
        if (landmarks == null || landmarks.isEmpty() || detectWidth <= 0) {
            return null;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointF p : landmarks) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        float width = right - left;
        float height = bottom - top;
        DragImageLocationInfo info = new DragImageLocationInfo();
        info.setMBaseWidth(detectWidth);
        info.setMInitialWidth(width * widthRatio);
        info.setMInitialCenterPoint(new PointF((left + right) / 2 + x * width, (top + bottom) / 2 + y * height));
        return info;
    }

    private static float side(int leftOrRight, float x) {
        return leftOrRight == StickerEntity.STICKER_POS_LR_RIGHT ? x : -x;
    }

    /** Forehead (position 1). */
    public DragImageLocationInfo locateBottomLeft(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, -0.4f, 0.6f);
    }

    /** Eyebrows (2). */
    public DragImageLocationInfo locateBottomRight(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, -0.15f, 0.8f);
    }

    /** Eyes (3). */
    public DragImageLocationInfo locateTopLeft(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, -0.05f, 0.9f);
    }

    /** An ear (4). */
    public DragImageLocationInfo locateTopRight(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, side(leftOrRight, 0.55f), 0f, 0.3f);
    }

    /** Nose (5). */
    public DragImageLocationInfo locateRight(List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, 0.1f, 0.3f);
    }

    /** A cheek (6). */
    public DragImageLocationInfo locateCenterLeft(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, side(leftOrRight, 0.3f), 0.2f, 0.3f);
    }

    /** Mouth (7). */
    public DragImageLocationInfo locateBottom(List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, 0.3f, 0.4f);
    }

    /** Chin (8). */
    public DragImageLocationInfo locateTop(List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, 0.5f, 0.4f);
    }

    /** Above the head (12). */
    public DragImageLocationInfo locateCenterRight(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, -0.8f, 1f);
    }

    /** Neck (13). */
    public DragImageLocationInfo locateForehead(List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, 0.85f, 0.6f);
    }

    /** The whole face (14). */
    public DragImageLocationInfo locateCenter(List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, 0f, 0f, 1f);
    }

    /** An earlobe (15). */
    public DragImageLocationInfo locateLeft(int leftOrRight, List<PointF> landmarks, List<PointF> faceLandmarks, float detectWidth) {
        return locate(landmarks, detectWidth, side(leftOrRight, 0.55f), 0.2f, 0.2f);
    }

    /** Top (9), middle (10) or bottom (11) of the photo, half its width; null for other positions. */
    @Nullable
    public DragImageLocationInfo locateFixed(int position, int leftOrRight) {
        float y;
        switch (position) {
            case StickerEntity.STICKER_POS_VERTICAL_TOP:
                y = 0.15f;
                break;
            case StickerEntity.STICKER_POS_VERTICAL_CENTER:
                y = 0.5f;
                break;
            case StickerEntity.STICKER_POS_VERTICAL_BOTTOM:
                y = 0.85f;
                break;
            default:
                return null;
        }
        DragImageLocationInfo info = new DragImageLocationInfo();
        info.setMBaseWidth(1f);
        info.setMInitialWidth(0.5f);
        info.setMInitialCenterPoint(new PointF(0.5f, y));
        return info;
    }
}
