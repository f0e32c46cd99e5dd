/*
 * Drives the "next" button of the camera's album picker. onClick reads the shared ImageListManager
 * selection. When items are picked it reports the choice and starts
 * ActivityMultiPicturesPostProcess through startPostProcess. When nothing is picked, the flag
 * canProceed decides between using the image shown in the gallery preview and showing a toast
 * asking for a selection. refreshNextButton computes canProceed from the PublishAlbumController's
 * preview state, so it must run after selection or preview changes. setBarVisible and
 * toggleAnimated fade the button, and the host activity must act as the UIControllerManager.
 */
package app.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.gallery.ImageListManager;
import app.image2.ImageUtils;
import camera.options.CameraOptions;
import clickutil.RapidActionGuard;
import toast.ToastUtil;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.ui.GalleryFragment;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiPictureSelectBar extends AbsUIController implements View.OnClickListener {
    private TextView nextButton;
    /**
     * Fade state used only by toggleAnimated; starts true because the button begins visible.
     */
    private boolean visible = true;
    /**
     * Set only by refreshNextButton; onClick reads whatever value the last refresh left.
     */
    private boolean canProceed = false;
    /**
     * Picked items, supplied by the constructor; both the button label and the post-process launch
     * read from it.
     */
    private ImageListManager selection;

    public MultiPictureSelectBar(@NonNull Activity activity, @NonNull ImageListManager selection) {
        super(activity, (UIControllerManager) activity);
        this.selection = selection;
        setupNextButton();
    }

    private void setupNextButton() {
        nextButton = (TextView) findViewById(R.id.tv_multi_picture_select_next);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that RapidActionGuard reports as too quick, so one gesture cannot start the
        // next screen twice.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        if (v.getId() != R.id.tv_multi_picture_select_next) {
            return;
        }
        // A null activity or a host other than ActivityCamera ends the click with no effect.
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof ActivityCamera)) {
            return;
        }
        AbsRedirectModuleActivity cameraActivity = (ActivityCamera) activity;

        ImageListManager imgList = selection;
        // With nothing picked, the only way forward is the item currently shown in the gallery's
        // large preview, and only when canProceed allows it.
        if (imgList.getImages().size() == 0) {
            if (!canProceed) { //选择照片和视频
                ToastUtil.showResToast(R.string.meitu_album__toast_select_picture_or_video);
            } else {
                UIControllerManager controllerManager = getUIControllerManager();
                if (controllerManager == null) {
                    return;
                }
                // Each link in the chain from controller manager to album controller to gallery
                // fragment to current image can be null, and any null silently ends the click.
                PublishAlbumController albumController = (PublishAlbumController) controllerManager.findControllerByTag(PublishAlbumController.class.getName());
                if (albumController == null) {
                    return;
                }
                GalleryFragment galleryFragment = albumController.getGalleryFragment();
                if (galleryFragment == null) {
                    return;
                }
                ImageInfo imageInfo = galleryFragment.getCurrentImage();
                if (imageInfo == null) {
                    return;
                }

                // Type 0 is a photo (matching isPhotoSelected). Every other type skips the checks
                // below and goes straight to onAddToPuzzle.
                if (imageInfo.getType() == 0) {
                    // Reads only the image's header for its MIME type and dimensions. A null
                    // result means the file could not be decoded, and the tap does nothing.
                    BitmapFactory.Options options = ImageUtils.decodeBounds(imageInfo.getImagePath());
                    if (options != null) {
                        if ("image/gif".equalsIgnoreCase(options.outMimeType)) {//gif格式不支持，弹出toast提示
                            ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
                            return;
                        }
                        float photoWidth = options.outWidth;
                        float photoHeight = options.outHeight;
                        // Accepts ratios from 0.2 to 5 inclusive. For example, 4000x800 gives 5.0
                        // and passes, while 4000x700 gives about 5.71 and shows the size-limit
                        // toast.
                        final float ratio = photoWidth / (float) photoHeight;
                        if (!(ratio <= 5 && ratio >= 0.2f)) {//过滤掉长宽比不在 1:5～5:1 范围内的尺寸
                            ToastUtil.showResToast(com.renvozo.framework.R.string.community_publish_picture_size_limit);
                            return;
                        }
                    } else {//过滤掉无法获得bitmap的照片
                        return;
                    }
                    // The launch trigger comes from the camera activity's configuration, which
                    // needs controllerManager to be the ActivityCamera.
                    final int trigger = ((ActivityCamera) controllerManager).getConfiguration().getNonNullControl(CameraOptions.trigger);
                    // Trigger 0 adds the previewed image to the puzzle and confirms the selection
                    // 1500 ms later on the album controller's UI handler, instead of opening
                    // post-processing.
                    if (trigger == 0) {
                        albumController.onAddToPuzzle(null, galleryFragment.getCurrentImage(), -1);
                        albumController.getUiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                albumController.onSelectionConfirmed();
                            }
                        }, 1500);
                    } else {
                        if (imgList.getImages().size() > 1) {
                            // The picture-count event is sent only when more than one image is
                            // picked.
                            EventReporter.onEvent("album_picsenter", "图片张数", String.valueOf(selection.getImages().size()));
                        }
                        albumController.reportPicEnter();

                        final Intent intent = new Intent(getActivity(), ActivityMultiPicturesPostProcess.class);
                        if (trigger == 0) {
                            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 2);
                        } else if (trigger == 2) {
                            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 4);
                        } else {
                            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 8);
                        }
                        // With CLEAR_TOP and SINGLE_TOP, an existing post-process screen in the
                        // task is reused and the activities above it are cleared.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PostProcessIntentExtra intentExtra = new PostProcessIntentExtra();
                        intentExtra.imageSource = 1;
                        intentExtra.hueEffectLocked = false;
                        intent.putExtra("PostProcessIntentExtra", intentExtra);
                        ArrayList<ImageInfo> data = new ArrayList<>();
                        data.add(galleryFragment.getCurrentImage());
                        // Only the previewed image is passed, as a one-element list under the same
                        // key startPostProcess uses.
                        intent.putParcelableArrayListExtra("extra_user_selected_image_info_list", data);
                        // Uses request code 104, the same as startPostProcess, so both launches
                        // come back with the same code.
                        cameraActivity.startActivityForResult(intent, 104);
                    }
                    // Reported after both trigger paths for a previewed photo.
                    EventReporter.onEvent("camera_albumchoose", "导入方式", "大图页下一步");
                } else {
                    albumController.onAddToPuzzle(null, galleryFragment.getCurrentImage(), -1);
                }
            }
        } else if (imgList.getImages().size() == 1) {
            FeedEventReporter.reportPublishPhotoSelectComplete(selection.getImages().size(), "album", "0");//单张跳转上传时也进行上报。
            startPostProcess(activity);
        } else {
            FeedEventReporter.reportPublishPhotoSelectComplete(selection.getImages().size(), "album", "0");//上报选择完成
            startPostProcess(activity);
        }
    }

    /**
     * Reports the selection, then opens ActivityMultiPicturesPostProcess with every picked item.
     * The import mode records whether the gallery's large preview was visible, giving "大图页下一步", or
     * the user picked from the grid, giving "勾选后下一步". A single item logs camera_albumchoose, and
     * several log album_picsenter along with the count.
     */
    private void startPostProcess(Activity activity) {
        UIControllerManager manager = getUIControllerManager();
        if (manager != null) {
            PublishAlbumController ctrl = (PublishAlbumController) manager.findControllerByTag(PublishAlbumController.class.getName());
            Fragment gallery = ctrl.getGalleryFragment();
            HashMap<String, String> map = new HashMap<>();
            if (selection.getImages().size() == 1) {
                if (gallery != null && !gallery.isHidden()) {
                    map.put("导入方式", "大图页下一步");
                } else {
                    map.put("导入方式", "勾选后下一步");
                }
                EventReporter.onEvent("camera_albumchoose", map);
            } else {
                if (gallery != null && !gallery.isHidden()) {
                    map.put("导入方式", "大图页下一步");
                } else {
                    map.put("导入方式", "勾选后下一步");
                }
                map.put("图片张数", String.valueOf(selection.getImages().size()));
                EventReporter.onEvent("album_picsenter", map);
            }
        }
        if (manager != null) {
            PublishAlbumController albumController;
            if ((albumController = (PublishAlbumController) manager.findControllerByTag(PublishAlbumController.class.getName())) != null) {
                albumController.reportPicEnter();
            }
        }
        final Intent intent = new Intent(getActivity(), ActivityMultiPicturesPostProcess.class);
        // Reads the trigger from the manager cast to ActivityCamera; the mapping to the entry
        // source is the same as in onClick.
        int trigger = ((ActivityCamera) manager).getConfiguration().getNonNullControl(CameraOptions.trigger);
        if (trigger == 0) {
            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 2);
        } else if (trigger == 2) {
            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 4);
        } else {
            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 8);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PostProcessIntentExtra intentExtra = new PostProcessIntentExtra();
        intentExtra.imageSource = 1;
        intentExtra.hueEffectLocked = false;
        intent.putExtra("PostProcessIntentExtra", intentExtra);
        // Copies the selection into a new ArrayList, which the parcelable-list extra requires.
        intent.putParcelableArrayListExtra("extra_user_selected_image_info_list", new ArrayList<>(selection.getImages()));
        activity.startActivityForResult(intent, 104);
    }

    /**
     * True only when every link from the controller manager down to the gallery's current image
     * exists and that image has type 0.
     */
    private boolean isPhotoSelected() {
        boolean isPhotoSelected = false;
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            PublishAlbumController albumController = (PublishAlbumController) controllerManager.findControllerByTag(PublishAlbumController.class.getName());
            if (albumController != null) {
                GalleryFragment galleryFragment = albumController.getGalleryFragment();
                if (galleryFragment != null) {
                    ImageInfo imageInfo = galleryFragment.getCurrentImage();
                    if (imageInfo != null && imageInfo.getType() == 0) {
                        isPhotoSelected = true;
                    }
                }
            }
        }
        return isPhotoSelected;
    }

    /**
     * Same chain as isPhotoSelected, but true only for an image of type 1.
     */
    private boolean isVideoSelected() {
        boolean isVideoSelected = false;
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            PublishAlbumController albumController = (PublishAlbumController) controllerManager.findControllerByTag(PublishAlbumController.class.getName());
            if (albumController != null) {
                GalleryFragment galleryFragment = albumController.getGalleryFragment();
                if (galleryFragment != null) {
                    ImageInfo imageInfo = galleryFragment.getCurrentImage();
                    if (imageInfo != null && imageInfo.getType() == 1) {
                        isVideoSelected = true;
                    }
                }
            }
        }
        return isVideoSelected;
    }

    /**
     * False when there is no controller manager or album controller; otherwise the album
     * controller reports whether the gallery is visible.
     */
    private boolean isPreviewShowing() {
        boolean isPreviewShowing = false;
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            PublishAlbumController albumController = (PublishAlbumController) controllerManager.findControllerByTag(PublishAlbumController.class.getName());
            if (albumController != null) {
                isPreviewShowing = albumController.isGalleryVisible();
            }
        }
        return isPreviewShowing;
    }


    /**
     * Runs only when AppConfig reports testing enabled. It does nothing when the button is already
     * in the requested visibility state.
     */
    public void setBarVisible(boolean show) {
        if (!com.renvozo.mtxx.global.config.AppConfig.isTestingEnabled()) {
            return;
        }

        if (show && nextButton.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!show && nextButton.getVisibility() != View.VISIBLE) {
            return;
        }

        if (nextButton != null) {
            // On start the button is made visible at the starting alpha (0 to show, 1 to hide). On
            // end it is VISIBLE or INVISIBLE, so a hidden button keeps its layout space.
            nextButton.animate().alpha(show ? 1 : 0).setDuration(300L).setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (show) {
                                nextButton.setVisibility(View.VISIBLE);
                            } else {
                                nextButton.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (show) {
                                nextButton.setVisibility(View.VISIBLE);
                                nextButton.setAlpha(0f);
                            } else {
                                nextButton.setVisibility(View.VISIBLE);
                                nextButton.setAlpha(1f);
                            }
                        }
                    })
                    .start();
            // Refreshes the label and canProceed right after the fade starts, without waiting for
            // it to finish.
            refreshNextButton();
        }
    }

    public void refreshNextButton() {
        if (nextButton == null) {
            return;
        }
        // canProceed is true when the preview shows a photo, when it shows a video and nothing is
        // picked, or when anything is picked.
        boolean previewingPhoto = isPreviewShowing() && isPhotoSelected();
        boolean previewingVideo = isPreviewShowing() && isVideoSelected() && selection.isEmpty();
        boolean hasSelection = !selection.isEmpty();
        canProceed = previewingPhoto || previewingVideo || hasSelection;
        String next = BaseApplication.getApplication().getString(R.string.meitu_camera__multi_picture_select_next);
        String nextFormat = next;
        // Appends the count when items are picked; three items give the localized "next" string
        // followed by " (3)".
        if (!selection.isEmpty()) {
            nextFormat += " (" + selection.getImages().size() + ")";
        }
        nextButton.setText(nextFormat);
    }


    /**
     * Passing true always fades the button in. Passing false flips it: the first call from the
     * initial state fades out to GONE, and the next call fades back in. visible is flipped at the
     * end, so it records the state after each call.
     */
    public void toggleAnimated(boolean show) {
        if (show) {
            visible = false;
        }
        if (visible) {
            nextButton.animate().setDuration(300L).alpha(0).setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            nextButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        } else {
            // setListener(null) drops the fade-out listener, which ViewPropertyAnimator would
            // otherwise keep and run at the end of this fade-in, setting the button to GONE.
            nextButton.animate().setDuration(300L).alpha(1).setInterpolator(new DecelerateInterpolator()).setListener(null).start();
            nextButton.setVisibility(View.VISIBLE);
        }
        visible = !visible;
    }
}
