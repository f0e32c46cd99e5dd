/*
 * Reaches camera, video, album and import entry points through reflective static calls. Each
 * method resolves one public static method, either on a class literal such as CameraVideoApi or on
 * a class loaded by name. It passes its arguments through invoke and prints any exception. Two
 * methods return values: addUsernameWatermark gives false on failure and openMediaImport gives 0,
 * so a failure can look like a real result.
 */
package app.bridge;

import android.app.Activity;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.mediaImport.MediaImportActivity;
import com.renvozo.app.meitucamera.api.CameraVideoApi;
import com.renvozo.app.meitucamera.multipictures.PublishImageSelectActivity;
import com.renvozo.app.video.cover.SetCoverActivity;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.music.MusicItemEntity;

import camera.effect.PreviewListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MediaLauncher {

    /**
     * Returns the target's boolean, or false after printing the stack trace if the lookup, call or
     * unboxing fails; a null Boolean from the target fails to unbox and also gives false.
     */
    public static boolean addUsernameWatermark(String userName, boolean goDarkWhite, String coverVideoPath, String topicId, int videoWidth, PreviewListener previewListener) {
        try {
            Method method = CameraVideoApi.class.getMethod("addUsernameWatermarkToVideo",
                    String.class, boolean.class, String.class, String.class, int.class, PreviewListener.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, userName, goDarkWhite, coverVideoPath, topicId, videoWidth, previewListener);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * CameraVideoApi is referenced by class literal here and in the next two methods, so a missing
     * class raises NoClassDefFoundError, an Error the catch does not handle.
     */
    public static void prepareTopic(boolean isFrameCropShow) {
        try {
            Method method = CameraVideoApi.class.getMethod("prepareTopicFromApplyMaterial", boolean.class);
            method.setAccessible(true);
            method.invoke(null, isFrameCropShow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void refreshSaveIcon(Activity activity) {
        try {
            Method method = CameraVideoApi.class.getMethod("refreshSaveIcon", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments must follow Activity, int, String, String, String; the three Strings share a type,
     * so swapping defaultText, effectId or selectedTextId would still match and send the wrong
     * values.
     */
    public static void showTextEditor(Activity activity, int category, String defaultText,
            String effectId, String selectedTextId) {
        try {
            Method method = CameraVideoApi.class.getMethod("showTextEditorFragment",
                    Activity.class, int.class, String.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, activity, category, defaultText, effectId, selectedTextId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookup uses the raw ArrayList type, so any element types match; dataQueueSort and
     * dataOptimizeshowtype are both ints and are matched only by position.
     */
    public static void openMultiPicturesPostProcess(Activity activity, ArrayList<PhotoInfoBean> photoInfos,
            ArrayList<TagInfo> dataTagInfoList, MusicItemEntity dataMusic, int dataQueueSort, int dataOptimizeshowtype) {
        try {
            Class<?> cls = Class.forName("com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess");
            Method method = cls.getMethod("startActivityMultiPicturesPostProcess",
                    Activity.class, ArrayList.class, ArrayList.class,
                    MusicItemEntity.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, photoInfos, dataTagInfoList, dataMusic, dataQueueSort, dataOptimizeshowtype);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same class as above but a different static method, chosen by name and by eight parameters;
     * the last two ints must stay in couldSelectPhotoNum, statusBarColor order.
     */
    public static void openMultiPicturesPostProcessForPicker(Activity activity, ArrayList<PhotoInfoBean> photoInfos,
            ArrayList<TagInfo> dataTagInfoList, int selectMax, int selectType, String from,
            int couldSelectPhotoNum, int statusBarColor) {
        try {
            Class<?> cls = Class.forName("com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess");
            Method method = cls.getMethod("startActivityMultiPicturesPostProcessForPicker",
                    Activity.class, ArrayList.class, ArrayList.class,
                    int.class, int.class, String.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, photoInfos, dataTagInfoList, selectMax, selectType,
                    from, couldSelectPhotoNum, statusBarColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openPictureEdit(Activity activity, BucketInfo bucketInfo, int selectMax, ImageInfo selectImage) {
        try {
            Class<?> cls = Class.forName("com.renvozo.app.meitucamera.ActivityPictureEdit");
            Method method = cls.getMethod("startActivityPictureEdit",
                    Activity.class, BucketInfo.class, int.class, ImageInfo.class);
            method.setAccessible(true);
            method.invoke(null, activity, bucketInfo, selectMax, selectImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the int the target gives, which invoke boxes and this method unboxes; a failure
     * gives 0, so a target that itself returns 0 cannot be told apart from an error.
     */
    public static int openMediaImport(Activity activity, CameraConfiguration retakeConfiguration, ImageInfo retakeImageInfo) {
        try {
            int requestCode = MediaImportActivity.NONE;
            Method method = MediaImportActivity.class.getMethod("startMediaImportActivity",
                    Activity.class, CameraConfiguration.class, ImageInfo.class);
            method.setAccessible(true);
            // If the target returns something other than an Integer, the cast throws
            // ClassCastException and the method returns 0.
            return (int) method.invoke(null, activity, retakeConfiguration, retakeImageInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * initialCurrentNumber and pictureIndex are both ints, as are isFromMV and isFromMattingImage
     * both booleans, so their order is checked only by position.
     */
    public static void openPublishImageSelect(Activity activity, int initialCurrentNumber, int pictureIndex,
            boolean isFromMV, boolean isFromMattingImage, MusicItemEntity selectedMusicFromTopic, int puzzleMode) {
        try {
            int requestCode = PublishImageSelectActivity.INITIAL_INDEX;
            Method method = PublishImageSelectActivity.class.getMethod("startPublishImageSelectActivity",
                    Activity.class, int.class, int.class, boolean.class, boolean.class,
                    MusicItemEntity.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, initialCurrentNumber, pictureIndex, isFromMV,
                    isFromMattingImage, selectedMusicFromTopic, puzzleMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dration is boxed as a Long by invoke and must reach a primitive long parameter; a target
     * declared with int would not be found.
     */
    public static void openSetCover(Activity activity, long dration, String videoPath, int videoType) {
        try {
            int requestCode = SetCoverActivity.DEFAULT_TIME;
            Method method = SetCoverActivity.class.getMethod("startSetCoverActivity",
                    Activity.class, long.class, String.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, dration, videoPath, videoType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
