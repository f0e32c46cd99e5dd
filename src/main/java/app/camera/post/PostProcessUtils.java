/*
 * Drives the post-capture editing panel inside the camera activity. It lazily adds a
 * PicturePostProcessFragment into the post_process container, toggles that container between a 1
 * px placeholder and full size, and shows or hides the top and bottom menus around it.
 * processPicture asks the fragment's save controller to write a JPEG, then routes the result
 * through the UI thread to the camera fragment and an EventBus LabelEvent. Whether the panel is
 * offered depends on the trigger control, album entry and an auto-save setting.
 */
package app.camera.post;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import app.image2.ImageUtils;
import camera.options.CameraOption;
import camera.options.CameraOptions;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.PicturePostProcessFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.LabelEvent;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.pug.core.PugLog;
import nativeprocess.NativeBitmapPipeline;
import report2.EditDetailReporter;
import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class PostProcessUtils {
    private final String TAG = "PostFragmentUtils";

    /**
     * Null until showPostProcess runs; every other method that uses it checks it first, so calls
     * made earlier are skipped.
     */
    public PicturePostProcessFragment postFragment;
    private ActivityCamera activity;

    public PostProcessUtils(ActivityCamera activity) {
        this.activity = activity;
    }

    private void forwardPath(String path) {
        if (activity.getCameraFragment() != null) {
            activity.getCameraFragment().onPictureSaved(path);
        }
    }

    /**
     * 是否不显示 PostProcess View 但是扔保留其占位
     */
    private void setPostProcessViewSize(boolean show) {
        // When show is true the view shrinks to 1x1 px but keeps its place in the layout. When
        // false it returns to MATCH_PARENT on both sides. isPostProcessVisible depends on
        // this 1 px size.
        if (show) {
            View postPro = activity.findViewById(R.id.post_process);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) postPro.getLayoutParams();
            layoutParams.width = 1;
            layoutParams.height = 1;
            postPro.setLayoutParams(layoutParams);
        } else {
            View postPro = activity.findViewById(R.id.post_process);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) postPro.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            postPro.setLayoutParams(layoutParams);
        }
    }

    private void onProcessedSaved(String path) {
        forwardPath(path);
        // The path is forwarded even when empty, so the camera fragment sees failures too; only a
        // non-empty path posts a LabelEvent.
        if (TextUtils.isEmpty(path)) {
            PugLog.recordLevel1(TAG, "保存失败");
        } else {
            PugLog.recordLevel1(TAG, "保存成功");
            EventBus.getDefault().post(new LabelEvent(path));
        }
    }

    private void saveProcessedPicture(Activity activity, HashMap processedData, String path) {
        // runOnUiThread runs onProcessedSaved at once when already on the UI thread and otherwise
        // queues it there, so the log line below can come first.
        activity.runOnUiThread(() -> onProcessedSaved(path));
        PugLog.recordLevel2(TAG, "saveProcessedPicture path: " + path);
    }

    /**
     * 重新开辟一个区域放处理后的图
     */
    public void showPostProcess() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // The fragment is created and added only once; later calls reuse it and commit an
        // otherwise empty transaction.
        if (postFragment == null) {
            PicturePostProcessFragment newFragment = PicturePostProcessFragment.newInstance();
            postFragment = newFragment;
            ft.add(R.id.post_process, newFragment, "PicturePostProcessFragment");
        }
        //每次更新原图时保证filterApplied状态被重置
        postFragment.resetFilterApplied();
        ft.commitAllowingStateLoss();
        setPostProcessViewSize(true);
    }

    public boolean isPostProcessAvailable() {
        // Available only when the trigger control is 0, the camera was not opened from the album,
        // and the overseaAutoSave setting is on.
        return (activity.getConfiguration().getNonNullControl(CameraOptions.trigger).intValue() == 0
                && (!activity.isAlbumEntry()) && (CameraSettings.overseaAutoSave.getBoolean()));
    }

    public boolean isPostProcessVisible() {
        // Both the 1x1 placeholder and a view not yet laid out (height 0) count as hidden.
        return activity.findViewById(R.id.post_process).getHeight() > 1;
    }

    /**
     * 重置人脸数据 重置滤镜数据
     * 隐藏显示出的后处理PostProcess
     */
    public void exitPostProcess() {
        if (postFragment != null && postFragment.isAdded()) {
            postFragment.resetPreview();
            //重置人脸数据 重置滤镜数据
            postFragment.releaseProcessors(false);

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Shows the top menu that refreshPostProcessState may have hidden.
            ft.show(activity.getTopMenuFragmentOrNull());
            ft.commitAllowingStateLoss();
        }
        setPostProcessViewSize(true);
        activity.setBottomMenusVisible(true);
    }

    /**
     * 保存后处理的图片并释放相关数据
     */
    public void processPicture() {
        if (activity == null || postFragment == null) {
            return;
        }

        // Reporting and clearing the last AR ids happen before the controller check below, so they
        // run even when no save is started.
        EditDetailReporter.getInstance().report(false);
        CameraSettings.lastArId.reset();
        CameraSettings.lastTabArId.reset();

        if (postFragment.getPostSaveController() == null || postFragment.getPostProcessExtra() == null) {
            return;
        }

        // The file goes to the storage path plus a generated JPEG name; the third argument is true
        // unless the extra locks the hue effect.
        postFragment.getPostSaveController().saveImage(PhotoSizeConfig.getStoragePath() + ImageUtils.makeJpgFileName(),
                true,
                !postFragment.getPostProcessExtra().hueEffectLocked,
                (processedData, path) -> saveProcessedPicture(activity, processedData, path));

        // 清空数据
        NativeBitmapPipeline.getPreview().recycleAll();
        // Both pipeline buffers are recycled right after saveImage returns, then this object is
        // unregistered from EventBus.
        NativeBitmapPipeline.getOriginal().recycleAll();
        EventBus.getDefault().unregister(this);
    }

    public void setIntentExtra(PostProcessIntentExtra extra) {
        if (postFragment != null) {
            postFragment.initData(extra);
        }
    }

    public boolean shouldShowPostProcess() {
        //后处理是否可用
        if (isPostProcessAvailable()) {
            return true;
        }
        // Otherwise the panel is still shown when the trigger value counts as a valid trigger
        // mode.
        return CameraOption.TriggerOption.isValidMode(
                activity.getConfiguration().getNonNullControl(CameraOptions.trigger).intValue());
    }

    public void refreshPostProcessState() {
        if (activity == null) {
            return;
        }

        if (activity.getTipsHelper() != null) {
            activity.getTipsHelper().dismissTips();
        }

        if (postFragment != null) {
            postFragment.setEditorEnabled(true);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            postFragment.refreshBottomMenu();
            // In a valid trigger mode the fragment blocks user interaction; otherwise, when
            // post-processing is unavailable, the top and bottom menus are hidden, and when it is
            // available the menus stay as they are.
            if (CameraOption.TriggerOption.isValidMode(
                    activity.getConfiguration().getNonNullControl(CameraOptions.trigger).intValue())) {
                postFragment.setUserInteractionBlocked(true);
            } else if (!isPostProcessAvailable()) {
                ft.hide(activity.getTopMenuFragmentOrNull());
                activity.setBottomMenusVisible(false);
            }
            ft.commitAllowingStateLoss();
        }
        // Runs even without a fragment, so the container size follows shouldShowPostProcess on
        // every refresh.
        setPostProcessViewSize(shouldShowPostProcess());
    }

}
