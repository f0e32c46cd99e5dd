package effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

/**
 * One layer of a CompoundEffectPreview: the preview draws each effect's image, then its overlay,
 * and hands it every touch. The bitmap is fitted, centred, inside the preview less its minimal
 * padding; onCreateEffectData decides where it sits.
 */
public abstract class PreviewEffect {
    protected final CompoundEffectPreview detailLayout;
    protected final float density;
    protected Bitmap bitmap;
    protected PreviewEffectData viewInfo;
    /** The overlay is drawn while this is set, touching or not. */
    protected boolean drawEnabled;
    /** Set while a finger drags the overlay. */
    protected boolean dragEnabled;
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PreviewEffect(CompoundEffectPreview preview) {
        this.detailLayout = preview;
        this.density = preview.getResources().getDisplayMetrics().density;
    }

    /** Shows or hides the overlay (mask and guides) when no finger is on it. */
    public void setOverlayVisible(boolean visible) {
        drawEnabled = visible;
        detailLayout.invalidate();
    }

    /** Drops the bitmap the overlay was placed on. */
    public void release() {
        bitmap = null;
        viewInfo = null;
    }

    /**
     * Keeps the bitmap at the size it shows (a copy fitted to the preview, when it is sized) and
     * places it: the effects draw their slices and overlays at the bitmap's own pixels from the
     * offsets. Null or recycled bitmaps are ignored.
     */
    public void onBitmapChanged(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = onCreateEffectData(bitmap).getScale();
        if (scale != 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        this.bitmap = bitmap;
        this.viewInfo = onCreateEffectData(bitmap);
        detailLayout.postInvalidate();
    }

    protected PreviewEffectData onCreateEffectData(Bitmap bitmap) {
        return createEffectData(bitmap);
    }

    /**
     * The largest scale at which the bitmap fits the preview less its minimal padding on each side,
     * with the image centred.
     */
    protected PreviewEffectData createEffectData(Bitmap bitmap) {
        float areaW = detailLayout.getWidth() - 2f * detailLayout.getMinimalHorizontalPadding();
        float areaH = detailLayout.getHeight() - 2f * detailLayout.getMinimalVerticalPadding();
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || areaW <= 0 || areaH <= 0) {
            return new PreviewEffectData(0f, 0f, 1f);
        }
        float scale = Math.min(areaW / bitmap.getWidth(), areaH / bitmap.getHeight());
        float offsetX = (detailLayout.getWidth() - bitmap.getWidth() * scale) / 2f;
        float offsetY = (detailLayout.getHeight() - bitmap.getHeight() * scale) / 2f;
        return new PreviewEffectData(offsetX, offsetY, scale);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean drawImage(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || viewInfo == null) {
            return false;
        }
        float left = viewInfo.getOffsetX();
        float top = viewInfo.getOffsetY();
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * viewInfo.getScale(),
                top + bitmap.getHeight() * viewInfo.getScale()), paint);
        return true;
    }

    public boolean drawEffect(Canvas canvas) {
        return false;
    }

    public boolean onTouchDown(MotionEvent event, TouchState touchState) {
        return false;
    }

    public boolean onTouchMove(MotionEvent event, TouchState touchState) {
        return false;
    }

    public boolean onPointerDown(MotionEvent event, TouchState touchState) {
        return false;
    }

    public boolean onTouchUp(MotionEvent event, TouchState touchState) {
        return false;
    }

    public boolean onPointerUp(MotionEvent event, TouchState touchState) {
        return false;
    }
}
