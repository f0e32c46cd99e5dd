/*
 * Camera settings that choose the facing, a full-screen preview, and 16:9 picture and preview
 * sizes near 720x1280.
 */
package camera.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.account.camera.library.SizeChooser;

import java.util.List;

/**
 * 相机配置
 *
 */
public class CameraConfig extends MTCamera.Settings {
    /**
     * Static, so every instance shares it; constructing a new config changes the facing for all
     * existing ones.
     */
    public static int facing = 1;

    public CameraConfig(int cameraFacing){
        facing = cameraFacing;
    }

    @Override
    public MTCamera.Facing getFacing(boolean hasFront, boolean hasBack) {
        // Only 1 selects the back camera, and any other value selects the front. The availability
        // flags are ignored.
        if (facing == 1) {
            return MTCamera.Facing.BACK;
        }
        return MTCamera.Facing.FRONT;
    }

    @Override
    protected MTCamera.PreviewSize configureAspectRatio(@NonNull MTCamera.PreviewSize previewSize) {
        previewSize.aspectRatio = MTCamera.AspectRatio.FULL_SCREEN;
        return previewSize;
    }

    @Override
    public MTCamera.PictureSize getPictureSize(@NonNull MTCamera.CameraInfo supportedSize) {
        List<MTCamera.PictureSize> list = supportedSize.getSupportedPictureSizes();
        SizeChooser mChooser = new SizeChooser();
        // Candidates are filtered to 16:9 and to a 720x1280 target, and 1280x720 is passed to
        // choose as its last argument.
        mChooser.addFilter(new SizeChooser.AspectRatioFilter(16f / 9f));
        mChooser.addFilter(new SizeChooser.TargetSizeFilter(720, 1280, 0));
        return mChooser.choose(list, 100, new MTCamera.PictureSize(1280, 720));
    }

    @Override
    protected MTCamera.Resolution getPreviewSize(@NonNull MTCamera.CameraInfo supportedSize, @Nullable MTCamera.PictureSize takenPictureSize) {
        List<MTCamera.Resolution> list = supportedSize.getSupportedPreviewSizes();
        SizeChooser mChooser = new SizeChooser();
        mChooser.addFilter(new SizeChooser.AspectRatioFilter(16f / 9f));
        // Uses the same filters as the picture size, except that the target filter's last argument
        // is 1 instead of 0.
        mChooser.addFilter(new SizeChooser.TargetSizeFilter(720, 1280, 1));
        return mChooser.choose(list, 100, new MTCamera.Resolution(1280, 720));
    }

    @Override
    protected MTCamera.FlashMode getFlashMode(@NonNull MTCamera.CameraInfo supportedSize) {
        return super.getFlashMode(supportedSize);
    }
}
