/*
 * Builds intents for the app's own camera and album screens, launches them, and routes album
 * results on to editing modules. Every camera builder starts from createBaseIntent, which returns
 * null when nothing handles the capture action, then attaches a CameraConfiguration under
 * "extra_camera_configuration"; callers must handle that null. The album path runs from
 * createAlbumIntent into launchAlbum, which hands the intent to an IntentConsumer before starting
 * it, optionally for a result. handleAlbumResult reads the chosen path, publishes it through
 * static ScreenConfig fields and dispatches on request code. Some builders and openCameraByUri
 * also write shared static state in CameraSettings and PublishStore.
 */
package app.async;

import media.selection.SelectedImageStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.picker.MagicPhotoBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.pug.core.PugLog;
import camera.options.CameraOptions;
import app.camera.settings.CameraSettings;
import app.bridge.BeautyLauncher;
import app.bridge.ImgFeatureLauncher;
import app.bridge.MediaLauncher;
import app.bridge.PuzzleLauncher;
import app.utils.IntentResolver;
import toast.ToastUtil;
import screen.ScreenConfig;
import util.UriPathResolver;
import files.FileUtils;

import java.util.ArrayList;

/**
 * All members are static and the class has no fields; state is read and written through static
 * fields of other classes such as CameraSettings, PublishStore, ScreenConfig and
 * SelectedImageStore.
 */
public class CameraLauncher {

    /**
     * 内部使用的拍照界面
     */
    @Nullable
    public static Intent buildInternalPhotoIntent(Intent data) {
        // Null here means the capture action can't be resolved; the method then skips the
        // configuration and the settings writes and returns null.
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Cloud-filter purpose and watermark-free output are off, face contour UI and
            // FACE_Q_TAKE_PHOTO are on, and the album tab, video, filter, AR, volume and ratio
            // switches, settings, sharing and community publishing are all off.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault()
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.CLOUD_FILTER_PURPOSE, false)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, false)
                    .setFeature(CameraFeature.STATE_TAB_ALBUM, false)
                    .setFeature(CameraFeature.SHOOT_VIDEO, false)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, true)
                    .setFeature(CameraFeature.THUMB_ALBUM_ENTRANCE, false)
                    .setFeature(CameraFeature.FILTER, false)
                    .setFeature(CameraFeature.AR, false)
                    .setFeature(CameraFeature.OPERATE_AR, false)
                    .setFeature(CameraFeature.SWITCH_VOLUME, false)
                    .setFeature(CameraFeature.SWITCH_PREVIEW_RATIO, false)
                    .setFeature(CameraFeature.CAMERA_SETTING, false)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .setFeature(CameraFeature.FACE_Q_TAKE_PHOTO, true)
                    .putControl(CameraOptions.trigger, Integer.valueOf(5), true)
                    .build();
            intent.putExtra("extra_camera_configuration", config);

            // 设置宽高比为4:3
            CameraSettings.ratioConfig.setValue(1.3333334f);
            // Like the ratio above, this goes to the static CameraSettings rather than into the
            // intent, and is written only when an intent was built.
            CameraSettings.shutterModeSetting.setValue(1);
        }
        return intent;
    }

    /**
     * 美颜拍照专用
     */
    @Nullable
    public static Intent buildBeautyPhotoIntent(Intent data) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Differs from buildInternalPhotoIntent by turning on BEAUTY_FILE_PURPOSE,
            // watermark-free output and the thumbnail album entrance, turning face contour UI off,
            // and not setting CLOUD_FILTER_PURPOSE or FACE_Q_TAKE_PHOTO.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault()
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.BEAUTY_FILE_PURPOSE, true)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, true)
                    .setFeature(CameraFeature.STATE_TAB_ALBUM, false)
                    .setFeature(CameraFeature.SHOOT_VIDEO, false)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, false)
                    .setFeature(CameraFeature.THUMB_ALBUM_ENTRANCE, true)
                    .setFeature(CameraFeature.FILTER, false)
                    .setFeature(CameraFeature.AR, false)
                    .setFeature(CameraFeature.OPERATE_AR, false)
                    .setFeature(CameraFeature.SWITCH_VOLUME, false)
                    .setFeature(CameraFeature.SWITCH_PREVIEW_RATIO, false)
                    .setFeature(CameraFeature.CAMERA_SETTING, false)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .putControl(CameraOptions.trigger, Integer.valueOf(5), true)
                    .build();
            intent.putExtra("extra_camera_configuration", config);

            // 设置宽高比为4:3
            CameraSettings.ratioConfig.setValue(1.3333334f);
            // Same static ratio and shutter writes as buildInternalPhotoIntent, so launching
            // either one leaves these settings at the same values.
            CameraSettings.shutterModeSetting.setValue(1);
        }
        return intent;
    }

    /**
     * 云端滤镜使用的拍照界面
     */
    @Nullable
    public static Intent buildZaldeMexIntent(Intent data) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Like the beauty preset, but with CLOUD_FILTER_PURPOSE and face contour UI on and no
            // BEAUTY_FILE_PURPOSE.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault()
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.CLOUD_FILTER_PURPOSE, true)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, true)
                    .setFeature(CameraFeature.STATE_TAB_ALBUM, false)
                    .setFeature(CameraFeature.SHOOT_VIDEO, false)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, true)
                    .setFeature(CameraFeature.THUMB_ALBUM_ENTRANCE, true)
                    .setFeature(CameraFeature.FILTER, false)
                    .setFeature(CameraFeature.AR, false)
                    .setFeature(CameraFeature.OPERATE_AR, false)
                    .setFeature(CameraFeature.SWITCH_VOLUME, false)
                    .setFeature(CameraFeature.SWITCH_PREVIEW_RATIO, false)
                    .setFeature(CameraFeature.CAMERA_SETTING, false)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .putControl(CameraOptions.trigger, Integer.valueOf(5), true)
                    .build();
            // Unlike the two presets above, this one leaves CameraSettings untouched, so ratio and
            // shutter mode stay at whatever was last written.
            intent.putExtra("extra_camera_configuration", config);
        }
        return intent;
    }

    /**
     * 生成一个默认的拍照界面
     */
    @Nullable
    public static Intent buildDefaultCameraIntent(Intent data) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Keeps every default feature and sets only the trigger control, to 0;
            // startContinuePhotography builds on this intent.
            CameraConfiguration.Builder configBuilder = CameraConfiguration.Builder.createDefault();
            configBuilder.putControl(CameraOptions.trigger, 0, true);
            intent.putExtra("extra_camera_configuration", configBuilder.build());
        }
        return intent;
    }

    /**
     * 生成带有少量功能的界面
     */
    @Nullable
    public static Intent buildMinimalCameraIntent(Intent data) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Sets no trigger control and leaves the features it doesn't name, such as filter, AR,
            // face contour and settings, at the builder defaults.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault()
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, true)
                    .setFeature(CameraFeature.STATE_TAB_ALBUM, false)
                    .setFeature(CameraFeature.SHOOT_VIDEO, false)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .build();
            intent.putExtra("extra_camera_configuration", config);
        }
        return intent;
    }

    /**
     * 生成一个自定义选项的拍照界面
     */
    @Nullable
    public static Intent buildCustomCameraIntent(Intent data, boolean arEnable,
                                                 boolean filterEnable, boolean newFeatureEnable,
                                                 boolean previewRatioEnable) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            CameraConfiguration.Builder configBuilder = CameraConfiguration.Builder.createDefault();
            // The fixed flags come first and the four caller-controlled flags last; the trigger
            // control is 10 here, where most presets use 5.
            CameraConfiguration config = configBuilder
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.CLOUD_FILTER_PURPOSE, true)
                    .setFeature(CameraFeature.LITTLE_PROGRAM_PURPOSE, true)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, true)
                    .setFeature(CameraFeature.STATE_TAB_ALBUM, false)
                    .setFeature(CameraFeature.SHOOT_VIDEO, false)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, true)
                    .setFeature(CameraFeature.THUMB_ALBUM_ENTRANCE, false)
                    .setFeature(CameraFeature.OPERATE_AR, false)
                    .setFeature(CameraFeature.SWITCH_VOLUME, false)
                    .setFeature(CameraFeature.CAMERA_SETTING, true)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .setFeature(CameraFeature.SWITCH_PREVIEW_RATIO, previewRatioEnable)
                    .setFeature(CameraFeature.FILTER, filterEnable)
                    .setFeature(CameraFeature.AR, arEnable)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, newFeatureEnable)
                    .putControl(CameraOptions.trigger, Integer.valueOf(10), true)
                    .build();
            intent.putExtra("extra_camera_configuration", config);
        }
        return intent;
    }

    /**
     * Face Q使用的拍照
     */
    @Nullable
    public static Intent buildJalroTroPreviewIntent(Intent data) {
        Intent intent = createBaseIntent(data);
        if (intent != null) {
            // Turns FACE_Q_PREVIEW on and, unlike the internal preset, leaves the album tab,
            // video, volume switch and cloud-filter purpose at builder defaults.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault()
                    .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true)
                    .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, false)
                    .setFeature(CameraFeature.FACE_CONTOUR_UI, false)
                    .setFeature(CameraFeature.THUMB_ALBUM_ENTRANCE, false)
                    .setFeature(CameraFeature.FILTER, false)
                    .setFeature(CameraFeature.AR, false)
                    .setFeature(CameraFeature.OPERATE_AR, false)
                    .setFeature(CameraFeature.SWITCH_PREVIEW_RATIO, false)
                    .setFeature(CameraFeature.CAMERA_SETTING, false)
                    .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)
                    .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)
                    .setFeature(CameraFeature.FACE_Q_PREVIEW, true)
                    .putControl(CameraOptions.trigger, Integer.valueOf(5), true)
                    .build();
            intent.putExtra("extra_camera_configuration", config);
        }
        return intent;
    }

    // 相机模块不可用时返回null
    @Nullable
    public static Intent createBaseIntent(Intent data) {
        // Probing first turns an absent camera component into a null return instead of an
        // ActivityNotFoundException at startActivity; every camera builder and opener here relies
        // on that null.
        if (!IntentResolver.canResolve("com.renvozo.mtxx.action.image_capture")) {
            return null;
        }
        Intent intent = new Intent();
        intent.setAction("com.renvozo.mtxx.action.image_capture");
        // Pinning the package keeps the implicit action from resolving to another app's activity.
        intent.setPackage(BaseApplication.getApplication().getPackageName());
        // All extras of data are copied; a configuration extra that a builder adds afterwards
        // overwrites any copied value with the same key.
        if (data != null) {
            intent.putExtras(data);
        }
        return intent;
    }

    /**
     * Reads an integer query parameter, falling back to 0 when it is absent, empty or not a
     * number; for example "3" gives 3 and "abc" gives 0, so callers can't tell an explicit 0 from
     * a missing value.
     */
    private static int parseIntParam(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // ==================================================================================================================
    // ==                                                连拍                                                            ==
    // ==================================================================================================================

    public static void startContinuePhotography(Activity activity) {
        // Null data means no extras are copied, so the camera opens with the default configuration
        // and trigger 0.
        Intent intent = buildDefaultCameraIntent(null);
        if (intent != null) {
            intent.putExtra("extra_key_start_as_continue_photography", true);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing camera activity in the task
            // and closes any activities above it, rather than stacking a second camera.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            // Passing 0 for both animations disables the opening transition.
            activity.overridePendingTransition(0, 0);
        } else {
            ToastUtil.showShortToast("相机模块不存在");
        }
    }

    // ==================================================================================================================
    // ==                                                社区                                                            ==
    // ==================================================================================================================

    public static boolean openCameraForCommunity(Activity activity, String key, boolean value) {
        Intent intent = createBaseIntent(null);
        if (intent == null) {
            ToastUtil.showShortToast("相机模块不存在");
            return false;
        }

        // Only the community publishing flag comes from value; everything else stays at builder
        // defaults.
        CameraConfiguration.Builder builder = CameraConfiguration.Builder.createDefault()
                .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, value);
        intent.putExtra("extra_camera_configuration", builder.build());

        // The caller picks the extra name, and its value is always true.
        intent.putExtra(key, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);

        // Returns false only when the camera component is absent, in which case nothing is
        // started.
        return true;
    }

    /**
     * Opens the camera configured by the query string in str, optionally on top of the home
     * screen. When str is null the plain default configuration is used and PublishStore is left
     * alone; when the camera is absent a toast is shown, but with isHomeActivity the home screen
     * can still be started.
     */
    public static void openCameraByUri(final Activity activity,
                                       final boolean isHomeActivity,
                                       @NonNull final Intent intent,
                                       String str) {
        //main uri use default config
        Intent it = createBaseIntent(intent);
        if (it == null) {
            ToastUtil.showShortToast("相机模块不存在");
        } else if (str != null) {
            // Uri.parse treats '#' as the start of a fragment, so it is escaped first; for example
            // "?topic=#cats#" becomes "?topic=%23cats%23", and getQueryParameter decodes it back
            // to "#cats#".
            Uri uri = Uri.parse(str.replace("#", "%23"));
            String tab = uri.getQueryParameter("tab");
            CameraConfiguration.Builder configBuilder = CameraConfiguration.Builder.createDefault();
            if (!TextUtils.isEmpty(tab)) {
                // Known tab names map to initialStateTab values photo 1, video 0, album 2 and text
                // 3; any other name leaves the default tab.
                if ("photo".equals(tab)) {
                    configBuilder.putControl(CameraOptions.initialStateTab, 1, true);
                } else if ("video".equals(tab)) {
                    configBuilder.putControl(CameraOptions.initialStateTab, 0, true);
                } else if ("album".equals(tab)) {
                    configBuilder.putControl(CameraOptions.initialStateTab, 2, true);
                } else if ("text".equals(tab)) {
                    configBuilder.putControl(CameraOptions.initialStateTab, 3, true);
                }
            }

            int publishMode = parseIntParam(uri, "publish_mode");
            // publish_mode 1 sets the trigger to 1 and turns TEXTURE_IMAGE on; any other value,
            // including a missing or malformed one parsed as 0, changes nothing.
            if (publishMode == 1) {
                configBuilder.putControl(CameraOptions.trigger, 1, true);
                configBuilder.setFeature(CameraFeature.TEXTURE_IMAGE, true);
            }

            int activeId = parseIntParam(uri, "active_id");
            // Only positive ids are stored, as a decimal string, as PublishStore's pending URL.
            if (activeId > 0) {
                PublishStore.INSTANCE.setPendingUrl(String.valueOf(activeId));
            }

            // Built only after the tab and publish-mode changes so that they are included.
            CameraConfiguration config = configBuilder.build();
            it.putExtra("extra_camera_configuration", config);

            // Media-only needs both backh5=1 and a non-empty return URL already held by
            // PublishStore; it is written on every call that has a query string, so a false here
            // clears an earlier true.
            boolean isGoBackH5 = parseIntParam(uri, "backh5") == 1
                    && !TextUtils.isEmpty(PublishStore.INSTANCE.getReturnUrl());
            PublishStore.INSTANCE.setMediaOnly(isGoBackH5);

            String topic = uri.getQueryParameter("topic");
            if (!TextUtils.isEmpty(topic)) {
                // The length check keeps a lone "#" from being stripped, since it both starts and
                // ends with '#' and substring(1, 0) would throw; "#cats#" becomes "cats", while
                // "#cats" is stored as is.
                if (topic.length() > 1 && topic.startsWith("#") && topic.endsWith("#")) {
                    topic = topic.substring(1, topic.length() - 1);
                }
                PublishStore.INSTANCE.setTopic(topic);
            }
        } else {
            // No query string: plain defaults, and PublishStore is not touched.
            CameraConfiguration config = CameraConfiguration.Builder.createDefault().build();
            it.putExtra("extra_camera_configuration", config);
        }

        // With isHomeActivity the home screen is started first, and startActivities places the
        // camera above it in a single call.
        if (isHomeActivity) {
            if (IntentResolver.canResolve("com.renvozo.intent.action.GO_HOME")) {
                Intent it2 = new Intent("com.renvozo.intent.action.GO_HOME");
                it2.setPackage(BaseApplication.getApplication().getPackageName());
                // If the camera is absent, only the home screen is started.
                if (it != null) {
                    activity.startActivities(new Intent[]{it2, it});
                } else {
                    activity.startActivity(it2);
                }
            } else {
                // Home screen unavailable: show a toast, then fall back to the camera alone if it
                // exists.
                ToastUtil.showShortToast("MainActivity不存在");
                if (it == null) {
                    return;
                }
                activity.startActivity(it);
            }
        } else {
            // it is null only when the camera is absent; returning here also skips the transition
            // override below.
            if (it == null) {
                return;
            }
            activity.startActivity(it);
        }
        // Every path that reaches this line has started at least one activity, including the
        // home-only case.
        activity.overridePendingTransition(0, 0);
    }

    // ==================================================================================================================
    // ==                                                相册                                                            ==
    // ==================================================================================================================

    public interface IntentConsumer {
        /**
         * Called by launchAlbum with the album intent before the request-code extras are added and
         * before the launch, so an implementation can add its own extras.
         */
        public void accept(Intent t);
    }

    /**
     * 创建相册的intent。
     * selectMode：0:单选，1:多选，其他值返回null。
     */
    public static Intent createAlbumIntent(int selectMode, int amount, int fromTo, boolean openBucketSelection, boolean isSupportGif) {
        Intent intent = null;
        intent = new Intent(BaseApplication.getApplication(), AlbumActivity.class);
        intent.putExtra("FromTo", fromTo);

        boolean enableCancelButton;
        // Only fromTo 11 enables the cancel button; for example fromTo 17 leaves it off but turns
        // on videos below.
        if (11 == fromTo) {
            enableCancelButton = true;
        } else {
            enableCancelButton = false;
        }
        intent.putExtra("enable_cancel_button", enableCancelButton);


        intent.putExtra("key_amount_of_photos_to_select", amount);
        intent.putExtra("IS_NEED_SHOW_GIF", isSupportGif);

        if (selectMode == 0) {  //单选
            intent.putExtra("isMultipleSelected", false);
        } else if (selectMode == 1) { //多选
            intent.putExtra("isMultipleSelected", true);
            // Multi-select also gets an empty list under the puzzle image info key.
            intent.putExtra("extra_key_puzzle_image_info", new ArrayList<>());
        } else {
            // Any other mode gives null, and the extras set so far are dropped along with the
            // intent; the later steps check for null.
            intent = null;
        }

        // The default bucket comes from the static SelectedImageStore.pendingSelectionTag, and is
        // applied only when openBucketSelection is set and the tag is non-empty.
        if (openBucketSelection && !TextUtils.isEmpty(SelectedImageStore.pendingSelectionTag) && intent != null) {
            intent.putExtra("DefaultBucketPath", SelectedImageStore.pendingSelectionTag);
        }

        // fromTo 17 also asks the album to show videos.
        if (fromTo == 17 && intent != null) {
            intent.putExtra("NeedShowVideo", true);
        }

        return intent;
    }

    /**
     * Returns false only for request code 26 when a magic-photo cache exists; every other case,
     * including a cancelled result or null data, returns true.
     */
    public static boolean handleAlbumResult(
            @NonNull Context context,
            int requestCode,
            int resultCode,
            @Nullable Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {

            // Codes 13 and 19 hand the whole result to the puzzle module without reading a path;
            // every other code first resolves a single image path.
            if (requestCode != 13 && requestCode != 19) {
                // For a photo taken inside the album the path comes from an extra and no URI is
                // kept; otherwise both the path and the URI come from data.getData().
                boolean fromTakePhoto = data.getBooleanExtra("key_take_photo_in_album", false);


                String imagePath = "";

                Uri uri = null;
                if (fromTakePhoto) {
                    imagePath = data.getStringExtra("key_take_photo_in_album_result_path");
                } else {
                    imagePath = UriPathResolver.getPath(context, data.getData());
                    uri = data.getData();
                }


                // A missing file stops here with a toast and returns true, before any static state
                // is changed.
                if (!FileUtils.isFileExist(imagePath)) {
                    ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.cant_load_pic));
                    return true;
                }

                // Published through static fields for the next screen; imageUri stays null for
                // photos taken in the album.
                ScreenConfig.imagePath = imagePath;
                ScreenConfig.imageUri = uri;


                // Codes 12 and 24 open beauty, 10 and 20 the image editor, 25 the multi-picture
                // post-process and 26 magic photo; any other code only sets ScreenConfig.
                switch (requestCode) {
                    case 12:
                    case 24: {
                        //美颜
                        if (!BeautyLauncher.openBeautyMainFromContext(context, data, "key_take_photo_in_album", fromTakePhoto, requestCode == 12)) {
                            ToastUtil.showShortToast("美容模块不存在");
                        }
                        // After the hand-off a TypeOpenFragmentActivity closes its whole activity
                        // chain, and a failed hand-off still closes it after the toast.
                        if (context instanceof TypeOpenFragmentActivity) {
                            ((TypeOpenFragmentActivity) context).closeAllActivities();
                        }
                        break;
                    }
                    case 10:
                    case 20: {
                        // The last argument is true only for code 10, just as code 12 marks the
                        // beauty call above.
                        if (!ImgFeatureLauncher.startImgMainActivityWithIntent(context, data, "key_take_photo_in_album", fromTakePhoto, imagePath, requestCode == 10)) {
                            ToastUtil.showShortToast("美化模块不存在");
                        }
                        if (context instanceof TypeOpenFragmentActivity) {
                            ((TypeOpenFragmentActivity) context).closeAllActivities();
                        }
                        break;
                    }
                    case 25: {
                        // Wraps the single image in a one-item list, using the same path as both
                        // source and processed copy and no watermarked copy.
                        PhotoInfoBean bean = new PhotoInfoBean();
                        bean.srcPath = imagePath;
                        bean.processedPath = imagePath;
                        bean.processedWithWatermarkPath = null;
                        ArrayList<PhotoInfoBean> mList = new ArrayList<>();
                        mList.add(bean);
                        // Mode 1 is for a picked image and 2 for one taken in the album.
                        int mode = 1;
                        if (fromTakePhoto) {
                            mode = 2;
                        }
                        // Casts context to Activity, so this code needs an Activity context; the
                        // FromTo extra defaults to 0.
                        MediaLauncher.openMultiPicturesPostProcessForPicker((Activity) context, mList, null, 0, 0, PickerHelper.mCacheMediaId, mode, data.getIntExtra("FromTo", 0));
                        break;
                    }
                    case 26: {
                        // Without a cached MagicPhotoBean nothing is launched and true is
                        // returned; with one, the music entity may be null, and that case is only
                        // logged.
                        if (MagicPhotoBean.sMagicPhotoBeanCache != null) {
                            if (MagicPhotoBean.sMusicItemEntity == null) {
                                PugLog.recordLevel1("magicphoto", "MagicPhotoBean.sMusicItemEntity == null ");
                            } else {
                                PugLog.recordLevel1("magicphoto", "MagicPhotoBean.sMusicItemEntity != null ");
                            }
                            ImgFeatureLauncher.startMagicPhotoWithSameEffect(
                                    context,
                                    imagePath,
                                    MagicPhotoBean.sMagicPhotoBeanCache,
                                    MagicPhotoBean.sMusicItemEntity);
                            // This is the only false return in the method.
                            return false;
                        } else {
                            return true;
                        }
                    }

                    default:
                        break;
                }

            } else {
                switch (requestCode) {
                    case 13:
                    case 19:
                        // The puzzle module receives data unchanged; if the module is absent a
                        // toast is shown and the activities are still closed.
                        if (!PuzzleLauncher.startPuzzleActivity(context, data)) {
                            ToastUtil.showShortToast("拼图模块不存在");
                        }
                        if (context instanceof TypeOpenFragmentActivity) {
                            ((TypeOpenFragmentActivity) context).closeAllActivities();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        return true;
    }

    public static void openAlbum(
            @Nullable final Activity activity,
            final int selectMode,
            final int amountOfPhotos,
            final int requestCode,
            final IntentConsumer consumer) {
        // Always asks for bucket preselection.
        openAlbumWithCallback(activity, selectMode, amountOfPhotos, true, requestCode, consumer);
    }

    public static void openAlbumWithCallback(
            @Nullable final Activity activity,
            final int selectMode,
            final int amountOfPhotos,
            final boolean openBucketSelection,
            final int requestCode,
            final IntentConsumer consumer) {
        // Starts from activity alone, with no fragment.
        launchAlbumSimple(activity, null, selectMode, amountOfPhotos, openBucketSelection, requestCode, consumer);
    }

    public static void openAlbumForFragment(
            @Nullable final Activity activity,
            @Nullable final Fragment fragment,
            final int selectMode,
            final int amountOfPhotos,
            final int fromTo,
            final boolean openBucketSelection,
            final int requestCode,
            final IntentConsumer consumer) {
        // Divert is off and GIF support is on.
        launchAlbum(
                activity,
                fragment,
                selectMode,
                amountOfPhotos,
                fromTo,
                openBucketSelection,
                false,
                requestCode,
                true,
                consumer
        );
    }

    /**
     * Starts the album from activity when it is non-null, otherwise from fragment.
     */
    public static void launchAlbum(
            @Nullable final Activity activity,
            @Nullable final Fragment fragment,
            final int selectMode,
            final int amountOfPhotos,
            final int fromTo,
            final boolean openBucketSelection,
            final boolean isDivert,
            final int requestCode,
            final boolean isSupportGif,
            final IntentConsumer intentConsumer) {
        final Intent intent = CameraLauncher.createAlbumIntent(selectMode, amountOfPhotos, fromTo, openBucketSelection, isSupportGif);
        if (intentConsumer != null) {
            // The consumer runs before the divert and request-code steps, so any extras it adds go
            // out with the launch.
            intentConsumer.accept(intent);
        }
        // With isDivert the home screen is started first, without animation, and the album then
        // opens over it; if home can't be resolved only a toast is shown and the album still
        // opens.
        if (isDivert) {
            if (IntentResolver.canResolve("com.renvozo.intent.action.GO_HOME")) {
                Intent mainIntent = new Intent("com.renvozo.intent.action.GO_HOME");
                mainIntent.setPackage(BaseApplication.getApplication().getPackageName());
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (activity != null) {
                    activity.startActivity(mainIntent);
                } else {
                    fragment.startActivity(mainIntent);
                }
            } else {
                ToastUtil.showShortToast("MainActivity不存在");
            }
        }
        // A positive requestCode starts the album for a result and records the code and the
        // DetailLayoutListener class name in extras; zero or a negative code starts it without a
        // result.
        if (requestCode > 0) {
            intent.putExtra("EXTRA_REQUEST_CODE", requestCode);
            intent.putExtra("EXTRA_ALBUM_RESULT_CALLBACK_CLASS_NAME", DetailLayoutListener.class.getName());
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode);
            }
        } else {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                fragment.startActivity(intent);
            }
        }
    }

    public static void launchAlbumSimple(
            @Nullable final Activity activity,
            @Nullable final Fragment fragment,
            final int selectMode,
            final int amountOfPhotos,
            final boolean openBucketSelection,
            final int requestCode,
            final IntentConsumer consumer) {
        // Turns divert off and GIF support on for launchAlbum.
        launchAlbum(activity, fragment, selectMode, -1, amountOfPhotos, openBucketSelection, false, requestCode, true, consumer);
    }
}
