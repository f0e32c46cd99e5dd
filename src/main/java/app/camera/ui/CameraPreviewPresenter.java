/*
 * Picks camera preview sizes and reacts to the start-of-preview camera event. getPreviewSize maps
 * a requested aspect ratio plus the current photo and flash preferences to a target size.
 * chooseBestSize then matches that target against the sizes a camera reports, comparing pixel area
 * and aspect ratio within a 0.05 tolerance, with fallbacks when nothing matches. The static
 * helpers share no state; an instance only holds the top layout view and a preview flag that
 * onCameraEvent clears.
 */
package app.camera.ui;

import android.app.Activity;
import android.os.Build;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.camera.settings.CameraFeatures.PhotoRatioPref;
import app.camera.settings.CameraSettings;

import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.CameraEvent;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import java.util.ArrayList;
import java.util.List;

import controller.CameraEventListener;
import controller.CameraUiController;

public class CameraPreviewPresenter extends CameraUiController implements CameraEventListener {
    private RelativeLayout topLayout;
    /**
     * Written only by onCameraEvent, which sets it to false when the preview has started.
     */
    private boolean previewStarted;


    public boolean isStartPreviewEvent(CameraEvent event) {
        return event == CameraEvent.AFTER_START_PREVIEW;
    }

    /**
     * Returns true, marking the event as handled, only for AFTER_START_PREVIEW, and clears
     * previewStarted in that case; every other event returns false and changes nothing.
     */
    @Override
    public boolean onCameraEvent(CameraEvent event) {
        if (!isStartPreviewEvent(event)) {
            return false;
        }
        switch (event) {
            case AFTER_START_PREVIEW:
                previewStarted = false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the wanted preview size for 4:3, 1:1 or 16:9 and null for any other ratio, so
     * callers must pass one of those values.
     */
    public static MTCamera.PreviewSize getPreviewSize(float ratio) {
        MTCamera.PreviewSize previewSize = null;
        // Exact float equality, so the ratio must be computed the same way, e.g. 4 / 3f; a rounded
        // 1.33f falls through and yields null.
        if (ratio == 4 / 3f || ratio == 1) {
            // Preference precedence is high-res capture, then low-res preview, then full screen,
            // then the default. With none set, 4:3 gives 1280x960 and 16:9 gives 1280x720.
            if (PhotoRatioPref.isHighResCaptureEnabled()) {
                int flashMode = CameraSettings.flashModeSetting.getInt();
                // Flash mode 1 selects the larger size, e.g. 1440x1080 rather than 1280x960 for
                // 4:3.
                if (flashMode == 1) {
                    previewSize = new MTCamera.PreviewSize(1440, 1080);
                } else {
                    previewSize = new MTCamera.PreviewSize(1280, 960);
                }
            } else if (PhotoRatioPref.isLowResPreview()) {
                // This single device model gets the default-sized preview instead of the reduced
                // one.
                if (Build.MODEL.equals("OPPO A57")) {
                    previewSize = new MTCamera.PreviewSize(1280, 960);
                } else {
                    previewSize = new MTCamera.PreviewSize(960, 720);
                }
            } else if (PhotoRatioPref.isFullScreenEnabled()) {
                previewSize = new MTCamera.PreviewSize(800, 600);
            } else {
                previewSize = new MTCamera.PreviewSize(1280, 960);
            }
        } else if (ratio == 16 / 9f) {
            if (PhotoRatioPref.isHighResCaptureEnabled()) {
                int flashMode = CameraSettings.flashModeSetting.getInt();
                if (flashMode == 1) {
                    previewSize = new MTCamera.PreviewSize(1920, 1080);
                } else {
                    previewSize = new MTCamera.PreviewSize(1280, 720);
                }
            } else if (PhotoRatioPref.isLowResPreview()) {
                if (Build.MODEL.equals("OPPO A57")) {
                    previewSize = new MTCamera.PreviewSize(1280, 720);
                } else {
                    previewSize = new MTCamera.PreviewSize(960, 540);
                }
            } else if (PhotoRatioPref.isFullScreenEnabled()) {
                previewSize = new MTCamera.PreviewSize(864, 480);
            } else {
                previewSize = new MTCamera.PreviewSize(1280, 720);
            }
        }
        return previewSize;
    }

    /**
     * Compares sizes by area in int arithmetic, e.g. 1920x1080 counts as 2,073,600 pixels.
     */
    private static int pixelCount(MTCamera.CameraSize camSize) {
        return camSize.width * camSize.height;
    }

    /**
     * The activity is cast to UIControllerManager, so it must implement that interface or
     * construction fails with ClassCastException.
     */
    public CameraPreviewPresenter(@NonNull Activity activity, WrappedUi surfacer, @NonNull CameraFragment cameraFragment) {
        super(activity, (UIControllerManager) activity, surfacer, cameraFragment);
        initViews();
    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.rlayout_top);
    }

    /**
     * True when two ratios differ by less than 0.05. For example, 1280/720 ≈ 1.778 matches 16/9,
     * and 1.30 matches 4/3 ≈ 1.333.
     */
    public static boolean isSameRatio(float ratio, float targetRatio) {
        if (Math.abs(ratio - targetRatio) < 0.05f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 选择一个最适合的相机预览尺寸，根据指定的宽高比与相机支持的尺寸列表
     *
     * @param ratio      想要的宽高比
     * @param targetSize 相机支持设置的尺寸列表·
     * @return MTCamera.PreviewSize
     */
    public static MTCamera.PreviewSize chooseBestSize(float ratio, List<MTCamera.PreviewSize> targetSize) {
        // The target size from getPreviewSize is dereferenced below, so ratio must be one of the
        // values that method maps.
        MTCamera.CameraSize ratioSize = getPreviewSize(ratio);

        MTCamera.PreviewSize result = null;
        MTCamera.PreviewSize maxSize = new MTCamera.PreviewSize(0, 0);
        List<MTCamera.PreviewSize> bestBelow = new ArrayList<MTCamera.PreviewSize>();
        boolean hit = false;
        // Scans the list from last to first while recording the largest area seen. A size larger
        // than the target is set aside; the first size no larger than the target with a matching
        // ratio ends the scan as a hit. Example with target 1280x960 and list [640x480, 1280x720,
        // 1280x960, 1920x1080]: 1920x1080 is set aside, then 1280x960 is a hit.
        for (int i = targetSize.size() - 1; i >= 0; --i) {
            result = targetSize.get(i);

            // update maxSize
            if (pixelCount(result) > pixelCount(maxSize)) {
                maxSize = result;
            }

            if (pixelCount(result) > pixelCount(ratioSize)) {
                // Inserting at index 0 keeps bestBelow in the list's original order, since the
                // scan runs backwards.
                bestBelow.add(0, targetSize.get(i));
            } else if (isSameRatio(1.0f * result.width / result.height, 1.0f * ratioSize.width / ratioSize.height)) {
                hit = true;
                break;
            }
        }
        //相机支持的分辨率中没有与Ratio对应的，找出最高的分辨率，且比例与Ratio相近的
        if (result == null || !hit) {
            for (int i = bestBelow.size() - 1; i >= 0; --i) {
                result = bestBelow.get(i);
                if (pixelCount(result) > pixelCount(maxSize)) {
                    maxSize = result;
                }
                if (isSameRatio(1.0f * result.width / result.height, 1.0f * ratioSize.width / ratioSize.height)) {
                    hit = true;
                    break;
                }
            }
            // Final fallback: 16:9 takes the largest size seen, and other ratios take 640x480
            // capped at that largest size. An empty list therefore returns a 0x0 size, because
            // 640x480 exceeds the 0x0 maximum.
            if (result == null || !hit) {
                if (ratio == 16 / 9f) {
                    result = maxSize;
                } else {
                    result = new MTCamera.PreviewSize(640, 480);
                }
                if (pixelCount(result) > pixelCount(maxSize)) {
                    result = maxSize;
                }
            }
        }

        return result;
    }

    /**
     * Uses the preference's float value as the ratio, so it must match one of the ratios
     * getPreviewSize recognises.
     */
    public static MTCamera.PreviewSize chooseBestSizeFor(PhotoRatioPref pref, List<MTCamera.PreviewSize> sizes) {
        return chooseBestSize(pref.getFloat(), sizes);
    }
}
