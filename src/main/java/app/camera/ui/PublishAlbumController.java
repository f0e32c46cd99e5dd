/*
 * Runs an album screen inside the host activity: a thumbnail grid, a folder (bucket) list and a
 * full-size gallery, all placed by fragment transactions, plus a bottom bar. openAlbum must run
 * first: it finds or creates the three fragments by tag, wires their callbacks to this controller
 * and restores visibility from a saved bundle. Later fragment callbacks decide which fragment is
 * shown. Check and uncheck events pass through handleImageChecked into the shared
 * selectionManager, which the bar, the thumbnail filter and the gallery adapter all read.
 * setAlbumVisible opens or closes the whole album, and onAddToPuzzle hands one picked picture to
 * the post-processing activity.
 */
package app.camera.ui;

import media.selection.SelectedImageStore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bitmap.BitmapUtil;
import app.gallery.ImageListManager;
import app.image2.ImageUtils;
import camera.effect.PictureData;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.ui.BucketFragment;
import com.renvozo.album2.ui.GalleryFragment;
import com.renvozo.album2.ui.ImageFragment;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.TitleEvent;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.layout.MaskableFrameLayout;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.mtxx.global.config.AppConfig;
import org.greenrobot.eventbus.EventBus;
import toast.ToastUtil;
import logging.Logger2;
import files.FileUtils;
import util.UriPathResolver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 发布页相册控制器
 */
public class PublishAlbumController extends AbsUIController implements
        ImageFragment.ImageFragmentCallback, BucketFragment.BucketListener,
        GalleryFragment.GalleryListener, CentralController {

    /**
     * Set to true once openAlbum has committed its transaction.
     */
    private boolean albumInitialized = false;

    /**
     * Null until openAlbum runs; most callbacks return early while any fragment they need is still
     * null.
     */
    @Nullable
    private ImageFragment thumbFragment;
    @Nullable
    private BucketFragment bucketFragment;
    @Nullable
    private GalleryFragment galleryFragment;
    /**
     * Used only in the "too many pictures" toast text; the limit itself is enforced by
     * selectionManager through setMaxCount.
     */
    private int maxCount;
    /**
     * One selection shared by the bottom bar, the thumbnail fragment's image filter and the
     * gallery's selected adapter, so a change made here shows in all three.
     */
    private final ImageListManager selectionManager = new ImageListManager();

    /**
     * Value 2 is reported as the community-share source and any other value as the camera source;
     * it is also passed to the thumbnail fragment.
     */
    private int source;
    /**
     * Value 2 means the album is the whole screen: the thumbnails are shown as soon as they are
     * created, back and cancel leave the activity instead of just hiding the album, and an extra
     * community event is reported.
     */
    private int entryMode;

    /**
     * Written to the bundle by saveState and read back in openAlbum under the key
     * "mIsEnterAlbumFragment".
     */
    private boolean albumVisible = false;

    private AlbumToggleListener toggleListener;

    /**
     * Built in the constructor over the same selectionManager, so its next button reflects the
     * current selection after each refreshNextButton call.
     */
    private MultiPictureSelectBar bottomBar;

    /**
     * Created while this object is being built, so the controller has to be constructed on a
     * thread that has a Looper.
     */
    private final UiHandler uiHandler = new UiHandler(this);

    public interface AlbumToggleListener {
        /**
         * 打开相册
         */
        void open();

        /**
         * 关闭相册
         */
        void close();
    }

    /**
     * The activity must also implement UIControllerManager, otherwise this cast throws
     * ClassCastException.
     */
    public PublishAlbumController(@NonNull Activity activity) {
        super(activity, (UIControllerManager) activity);
        bottomBar = new MultiPictureSelectBar(activity, selectionManager);
    }


    @Override
    public void onBucketEmpty() {
        Logger2.debug("PublishAlbumController", "onBackToBucketFromGallery");
        final FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (thumbFragment == null || bucketFragment == null) {
            return;
        }
        if (galleryFragment == null) {
            return;
        }
        // The gallery's select bar is turned back on before the gallery is hidden, and the bottom
        // bar is brought back with animation, the same steps that onBackPressed2 takes.
        galleryFragment.toggleSelectBar(true);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(com.renvozo.framework.R.anim.fade_in_quick,
                com.renvozo.framework.R.anim.fade_out_quick);
        // Shows the folder list and hides both the thumbnails and the gallery.
        transaction.hide(thumbFragment).show(bucketFragment).hide(galleryFragment);
        transaction.commitAllowingStateLoss();
        bottomBar.toggleAnimated(true);
    }

    @Override
    public void onHiddenChanged2(final BucketInfo bucketInfo, final ImageInfo imageInfo, final boolean hidden) {
        Logger2.debug("PublishAlbumController", "onGalleryShowWithoutSelectedPicture");
        // Only the next button is refreshed when the gallery's hidden state changes; the bucket
        // and image arguments are not used.
        if (bottomBar != null)
            bottomBar.refreshNextButton();
    }

    /**
     * These three hooks from CentralController do nothing here.
     */
    @Override
    public void setUiDelay(long delay) {
    }

    @Override
    public void setUiEnabled(boolean enabled) {
    }

    @Override
    public void runOnUi(Runnable task) {
    }


    // ------------------------------------ 私有方法 --------------------------------------------

    /**
     * 获取默认相册
     *
     * @return 返回默认相册
     */
    private BucketInfo getDefaultBucket() {
        // getSecureContextForUI may return null; casting null does not throw, so the null check
        // below still covers it.
        Activity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return null;
        }
        // The default folder is looked up in order: a parcelable "DefaultBucket" extra, then a
        // "DefaultBucketPath" string extra, then the app's save directory.
        BucketInfo bucketInfo = activity.getIntent().getParcelableExtra("DefaultBucket");
        if (bucketInfo != null) {
            return bucketInfo;
        }
        String targetDirectoryPath = activity.getIntent().getStringExtra("DefaultBucketPath");

        // Without a path extra, the shared static scroll and selection state in SelectedImageStore
        // is reset along with falling back to the save directory.
        if (TextUtils.isEmpty(targetDirectoryPath)) {
            SelectedImageStore.pendingSelectionTag = null;
            SelectedImageStore.listStateParcelable = null;
            SelectedImageStore.scrollStateParcelable = null;
            targetDirectoryPath = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        }
        if (targetDirectoryPath == null) {
            return null;
        }
        // Removes a single trailing slash, so "/sdcard/DCIM/" becomes "/sdcard/DCIM" before the
        // bucket lookup.
        if (targetDirectoryPath.endsWith("/")) {
            targetDirectoryPath = targetDirectoryPath.substring(0, targetDirectoryPath.length() - 1);
        }
        BucketInfo bucket = MediaUtil.findBucketByPath(BaseApplication.getApplication(), targetDirectoryPath, true);
        if (bucket != null) {
            return bucket;
        }
        // No media bucket matched, so one is built from the path itself, named after its last
        // segment ("/sdcard/DCIM" gives "DCIM"); with no slash at all, lastIndexOf gives -1 and
        // the whole string becomes the name.
        return new BucketInfo(null, null, 0L, targetDirectoryPath.substring(targetDirectoryPath.lastIndexOf("/") + 1), targetDirectoryPath, 0);
    }

    /**
     * 处理照片点击
     */
    private void handleImageChecked(final ImageInfo imageInfo, boolean isChecked) {
        if (isChecked) {
            // The limit is checked before the file is decoded, so a full selection rejects a
            // picture without reading it.
            if (selectionManager.isLimitReached()) {
                PermissionCompatActivity uiHandler = (PermissionCompatActivity) getSecureContextForUI();
                if (uiHandler != null) {
                    uiHandler.showCenterToast(BaseApplication.getApplication().getString(R.string.meitu_camera__select_nine_pictures_at_most_amount, maxCount));
                }
            } else {
                // Only the bounds and mime type are decoded; a null result is treated as a file
                // that is gone and gets the "deleted, retry" toast.
                BitmapFactory.Options bounds = ImageUtils.decodeBounds(imageInfo.getImagePath());
                if (bounds != null) {
                    if ("image/gif".equalsIgnoreCase(bounds.outMimeType)) {
                        ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
                        return;
                    }
                    // Width over height must lie in [0.2, 5] inclusive: 1080x1920 gives 0.5625 and
                    // is accepted, 4000x500 gives 8 and is rejected. A zero height gives Infinity
                    // or NaN, and both fail the test.
                    float ratio = bounds.outWidth / (float) bounds.outHeight;
                    if (!(ratio <= 5 && ratio >= 0.2f)) {
                        // 长宽比不符合
                        ToastUtil.showResToast(com.renvozo.framework.R.string.community_publish_picture_size_limit);
                        return;
                    }
                    selectionManager.addImage(imageInfo);
                    if (bottomBar != null)
                        bottomBar.refreshNextButton();
                } else {
                    ToastUtil.showResToast(R.string.choosen_pic_del_retry);
                }
            }
        } else {
            // Unchecking skips every check and just removes the picture.
            selectionManager.removeImage(imageInfo);
            if (bottomBar != null)
                bottomBar.refreshNextButton();
        }
    }

    /**
     * The count is ignored; this is the gallery's bucket callback, and it calls
     * toggleAnimated(false), the opposite of the true passed when returning from the gallery.
     */
    private void onBottomBarChanged(int count) {
        bottomBar.toggleAnimated(false);
    }

    /**
     * 显示图片预览Fragment
     *
     * @param activity 所在的activity
     * @param bucket   相册
     * @param position 当前点击图片位置
     */
    private void showGalleryPreview(@NonNull FragmentActivity activity, @Nullable BucketInfo bucket, int position) {
        // Does nothing if the gallery is missing or no bucket is given. The gallery is shown in
        // its own container over the thumbnails, which stay as they are.
        if (galleryFragment != null && bucket != null) {
            galleryFragment.setBucketAndPosition(bucket, position);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in_quick,
                    R.anim.fade_out_quick);
            transaction.show(galleryFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    // ---------------------------------- 相册的回调函数 -----------------------------------------

    @Override
    public void onBack(boolean animated) {
        // Goes from the thumbnails back to the folder list, with no enter animation (0) and a
        // quick fade out.
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (thumbFragment == null || bucketFragment == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.anim.fade_out_quick);
        transaction.hide(thumbFragment).show(bucketFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onItemSelectChanged(BucketInfo bucketInfo, ImageInfo imageInfo, int position, boolean isChecked) {
        Logger2.debug("PublishAlbumController", "onGalleryImageCheckedChanged: bucketInfo: " + bucketInfo.getBucketName() + " ;imageInfo: " + imageInfo.getImagePath() + " ;position: " + position + " ;isChecked: " + isChecked);
        // Both fragments are required; after handleImageChecked has accepted or rejected the
        // change, the gallery checkbox is synced to the real selection.
        if (thumbFragment == null) {
            return;
        }
        if (galleryFragment == null) {
            return;
        }
        handleImageChecked(imageInfo, isChecked);
        galleryFragment.updateSelectCheckbox();
    }

    @Override
    public void onBackClick() {
        Logger2.debug("PublishAlbumController", "onBackFromBucket");
        // In full-screen mode, back goes to the activity. Otherwise the album is closed with
        // animation, the toggle listener is told, and the selection is emptied.
        if (entryMode == 2) {
            getActivity().onBackPressed();
        } else {
            setAlbumVisible(false, true, true);
            clearSelection();
        }
    }

    @Override
    public boolean onAddToPuzzle(BucketInfo bucketInfo, final ImageInfo imageInfo, int addPosition) {
        // Every path returns false. Only an existing picture of type 0 that passes isLargeEnough
        // and whose URI resolves to an existing file leads to the post-processing screen.
        final Activity activity = getSecureContextForUI();
        if (activity == null) {
            return false;
        }
        if (FileUtils.isFileExists(imageInfo.getImagePath())) {
            if (imageInfo.getType() == 0) {
                if (com.renvozo.album2.util.ImageUtils.isLargeEnough(imageInfo.getImagePath(), 1, 1)) {
                    Uri imageUri = imageInfo.getImageUri();
                    if (imageUri != null) {
                        String tempFile = UriPathResolver.getPath(BaseApplication.getApplication(), imageUri);
                        if (new File(tempFile).exists()) {
                            // 带着照片去后期
                            EventBus.getDefault().post(new TitleEvent(tempFile));
                            // CLEAR_TOP with SINGLE_TOP reuses an existing post-processing
                            // activity if one is already in the task; 501 is the request code
                            // returned to the host's onActivityResult.
                            final Intent postProcessActivity = new Intent(BaseApplication.getApplication(), ActivityPicturePostProcess.class);
                            postProcessActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PostProcessIntentExtra extra = new PostProcessIntentExtra();
                            extra.imageSource = 1;
                            // 获取照片输出尺寸
                            PictureData.getInstance().oriDimension = BitmapUtil.getImageSizeWithExif(tempFile);
                            if (PictureData.getInstance().oriDimension != null) {
                                // The ratio is element 1 over element 0 of the size array, so
                                // [3000, 4000] gives 1.333; if the size can't be read,
                                // extra.aspectRatio is left at its default.
                                PictureData.getInstance().aspectRatio.value = (float) PictureData.getInstance().oriDimension[1] / PictureData.getInstance().oriDimension[0];
                                extra.aspectRatio = PictureData.getInstance().aspectRatio.value.floatValue();
                            }
                            extra.hueEffectLocked = false;
                            extra.imageFilePath = tempFile;
                            postProcessActivity.putExtra("PostProcessIntentExtra", extra);
                            activity.startActivityForResult(postProcessActivity, 501);
                            // The generic album event is always sent; the community event is added
                            // only in full-screen mode.
                            reportPicEnter();
                            if (entryMode == 2) {
                                EventReporter.onEvent("community_picenter");
                            }
                        }
                    }
                } else {
                    ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.image_too_small));
                }
            } else if (imageInfo.getType() == 1) {
                // Type 1 items shorter than 1000 get a "too short" toast; longer ones fall through
                // and also return false without opening anything.
                if (imageInfo.getDuration() < 1000) {
                    ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.video_too_short));
                    return false;
                }
            }
        } else {
            ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.choosen_pic_del_retry));
        }
        return false;
    }

    /**
     * Sends one album_picenter event labeled with the entry source and with whether the full-size
     * gallery was showing (opened from the large image) or not (tapped in the grid). Nothing is
     * sent before openAlbum has created the gallery.
     */
    public void reportPicEnter() {

        if (galleryFragment == null) {
            return;
        }

        String source;
        if (this.source == 2) {
            source = "分享到社区";
        } else {
            source = "相机";
        }
        String goPl;
        if (!galleryFragment.isHidden()) {
            goPl = "大图点击进入";
        } else {
            goPl = "点击照片导入";
        }

        EventReporter.onEvent("album_picenter", source, goPl);
    }

    @Override
    public void onRightNaviClick() {
    }

    @Override
    public void onCancelClick() {
        Logger2.debug("PublishAlbumController", "onClickCancel");
        // In full-screen mode, cancel finishes the activity directly, while onBackClick goes
        // through the activity's own back handling.
        if (entryMode == 2) {
            getActivity().finish();
        } else {
            setAlbumVisible(false, true, true);
            clearSelection();
        }
    }

    @Override
    public void onPureColorClick() {
    }

    @Override
    public void onImageEdit(BucketInfo bucketInfo, ImageInfo imageInfo, int position) {
        Logger2.debug("PublishAlbumController", "onMultiImagesClickPreview");
        final FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        // Editing an item opens the full-size gallery at the tapped position in that folder.
        showGalleryPreview(activity, bucketInfo, position);
    }

    @Override
    public void onBucketSelected(BucketInfo newBucket) {
        final FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (thumbFragment == null || bucketFragment == null) {
            return;
        }
        if (newBucket == null) {
            return;
        }
        // The thumbnails switch to the chosen folder before being shown, and the folder list is
        // hidden; a null folder changes nothing.
        thumbFragment.setCurrentBucket(newBucket);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.anim.fade_out_quick);
        transaction.show(thumbFragment).hide(bucketFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCameraBackgroundClick() {

    }

    @Override
    public void onPageChanged(ImageInfo imageInfo, int position, int count) {
        Logger2.debug("PublishAlbumController", "onGalleryShowingImageChanged: " + imageInfo.getImageName() + " ;position:" + position + " ;count:" + count);
        if (galleryFragment == null) {
            return;
        }
        // Paging in the gallery resyncs its checkbox and the next button to the newly shown image.
        galleryFragment.updateSelectCheckbox();
        if (bottomBar != null)
            bottomBar.refreshNextButton();
    }

    @Override
    public void onBackPressed2() {
        Logger2.debug("PublishAlbumController", "onBackToThumbFromGallery");
        final FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (thumbFragment == null || bucketFragment == null) {
            return;
        }
        if (galleryFragment == null) {
            return;
        }
        // Goes from the gallery back to the thumbnails, also hiding the folder list, and restores
        // the select bar and the bottom bar.
        galleryFragment.toggleSelectBar(true);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(com.renvozo.framework.R.anim.fade_in_quick,
                com.renvozo.framework.R.anim.fade_out_quick);
        transaction.show(thumbFragment).hide(bucketFragment).hide(galleryFragment);
        transaction.commitAllowingStateLoss();
        bottomBar.toggleAnimated(true);
    }

    @Override
    public void onImagePreview(BucketInfo currentBucket, ImageInfo imageInfo, int position) {
    }

    @Override
    public void onProcessMenuClick(ImageInfo imageInfo) {

    }

    @Override
    public void destroy() {
        // The bar is destroyed and selection listeners are dropped, but the selected images
        // themselves stay in selectionManager.
        super.destroy();
        if (bottomBar != null)
            bottomBar.destroy();
        selectionManager.clearListeners();
    }

    /**
     * 清除已选择的图片
     */
    public void clearSelection() {
        // Clears only after openAlbum has created the thumbnail fragment; before that the
        // selection is left as it is.
        if (selectionManager != null && thumbFragment != null) {
            selectionManager.clear();
        }
    }

    /**
     * 获取消息处理器，用于切换线程
     *
     * @return 消息处理器
     */
    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * 获取已经选中的图片
     *
     * @return 已选择的图片
     */
    public List<ImageInfo> getSelectedImages() {
        // Returns whatever list the selection manager holds; callers should not assume it is a
        // copy.
        return selectionManager != null ? selectionManager.getImages() : null;
    }

    /**
     * Holds the controller through a weak reference, so queued messages do not keep it alive;
     * messages are ignored once it has been collected, and only what == 1 (video too large) is
     * handled.
     */
    private static class UiHandler extends Handler {

        private WeakReference<PublishAlbumController> controllerRef;

        UiHandler(PublishAlbumController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishAlbumController ctrl = controllerRef.get();
            if (ctrl == null) {
                return;
            }
            if (msg.what == 1) {
                ToastUtil.showResToast(R.string.meitu_video_too_large);
            }
        }
    }

    // ------------------------------------- 相册公共API -----------------------------------------

    /**
     * 打开相册
     *
     * @param reloadGallery 是否重新刷新相册列表
     * @param entryMode     入口
     * @param sourceFrom    来源
     */
    public void openAlbum(boolean reloadGallery, int entryMode, int sourceFrom, Bundle savedInstanceState) {
        // Fragments are looked up by tag first, so after the activity is recreated the restored
        // instances are reused instead of added twice.
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        this.entryMode = entryMode;
        this.source = sourceFrom;
        int customAnimationRes = 0;
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Transition 0 means this setup transaction plays no transition.
        transaction.setTransition(customAnimationRes);
        BucketInfo defaultBucket = getDefaultBucket();
        thumbFragment = (ImageFragment) supportFragmentManager.findFragmentByTag("ThumbFragment");
        if (thumbFragment == null) {
            thumbFragment = ImageFragment.newInstanceWithTrigger(
                    defaultBucket, false, reloadGallery, false, this.source);
            thumbFragment.setReloadFlag(true);
            thumbFragment.setAutoLoad(false);
            // Only full-screen mode shows the thumbnails at once; otherwise they wait for
            // setAlbumVisible(true).
            if (this.entryMode == 2) {
                transaction.add(R.id.fl_container_album, thumbFragment, "ThumbFragment").show(thumbFragment);
            } else {
                transaction.add(R.id.fl_container_album, thumbFragment, "ThumbFragment").hide(thumbFragment);
            }
        }
        // Callbacks, the filter and the flags are set again on every call, whether the fragment
        // was found or newly created.
        thumbFragment.setCallback(this);
        thumbFragment.setImageFilter(selectionManager);
        thumbFragment.markVideoNotClickable();

        bucketFragment = (BucketFragment) supportFragmentManager.findFragmentByTag("BucketFragment");
        if (bucketFragment == null) {
            bucketFragment = BucketFragment.newInstanceWithoutCamera(defaultBucket, false);
            bucketFragment.setForceLoad(true);
            // Folders are not loaded here; updateFragmentsVisible(true) turns auto-load on and
            // starts loading.
            bucketFragment.setAutoLoad(false);
            transaction.add(R.id.fl_container_album, bucketFragment, "BucketFragment").hide(bucketFragment);
        }
        bucketFragment.setListener(this);

        galleryFragment = (GalleryFragment) supportFragmentManager.findFragmentByTag("GalleryFragment");
        if (galleryFragment == null) {
            galleryFragment = GalleryFragment.newVideoSelectInstance(false);
            galleryFragment.setAutoLoad(false);
            transaction.add(R.id.fl_container_gallery, galleryFragment, "GalleryFragment").hide(galleryFragment);
        }
        galleryFragment.setListener2(this);
        // Wires the gallery's bucket callback to onBottomBarChanged, which hides the bottom bar.
        galleryFragment.setBucketCallback(this::onBottomBarChanged);
        galleryFragment.setSelectedAdapter(selectionManager);

        transaction.commitAllowingStateLoss();
        albumInitialized = true;
        // The assignment inside the condition updates albumVisible only when a bundle is given; if
        // the saved flag was true, loading is turned on and the bar is restored.
        if (savedInstanceState != null && (albumVisible = savedInstanceState.getBoolean("mIsEnterAlbumFragment"))) {
            updateFragmentsVisible(true);
            bottomBar.refreshNextButton();
            bottomBar.toggleAnimated(true);
        }
    }

    /**
     * 判断当前相册文件夹是否可见
     *
     * @return 是否可见
     */
    public boolean isBucketVisible() {
        // True only after openAlbum and while the folder fragment is actually visible.
        return bucketFragment != null && bucketFragment.isVisible();
    }

    public boolean isAlbumVisible() {
        return albumVisible;
    }

    /**
     * 判断当前相册大图是否可见
     *
     * @return 是否可见
     */
    public GalleryFragment getGalleryFragment() {
        // Returns the gallery fragment itself, which is null before openAlbum.
        return galleryFragment;
    }

    /** The picked picture went on to be processed: the album closes. */
    public void onSelectionConfirmed() {
        // Closes the album and notifies the toggle listener; unlike back and cancel, the selection
        // is kept.
        setAlbumVisible(false, true, true);
    }

    public boolean isGalleryVisible() {
        return galleryFragment != null && galleryFragment.isVisible();
    }

    /**
     * 判断当前相册小图是否可见
     *
     * @return 是否可见
     */
    public boolean isThumbVisible() {
        return thumbFragment != null && thumbFragment.isVisible();
    }

    /**
     * 保存状态
     */
    public void saveState(Bundle outState) {
        // Pairs with the read in openAlbum; both use the same key.
        outState.putBoolean("mIsEnterAlbumFragment", albumVisible);
    }

    public void updateFragmentsVisible(boolean visible) {
        // Showing turns on auto-load and reload for the thumbnails and starts loading folders at
        // once; hiding only switches auto-load off.
        if (thumbFragment != null) {
            thumbFragment.setAutoLoad(visible);
            thumbFragment.setNeedReload(visible);
        }
        if (bucketFragment != null) {
            bucketFragment.setAutoLoad(visible);
            if (visible) {
                bucketFragment.loadBuckets();
            }
        }
    }

    /**
     * 显示相册
     *
     * @param visible   是否可见
     * @param anim      是否动画
     * @param triggered 是否是主动触发
     */
    public void setAlbumVisible(boolean visible, boolean anim, boolean triggered) {
        // The flag is updated even when the activity is gone and no transaction runs. The
        // fragments are passed straight to show and hide, so openAlbum should have run first.
        albumVisible = visible;
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        MaskableFrameLayout aspect = (MaskableFrameLayout) findViewById(R.id.fl_container_album);
        // The album container takes clicks only while the album is open.
        aspect.setClickable(visible);
        if (visible) {
            if (anim) {
                transaction.setCustomAnimations(R.anim.meitu_camera__slide_right_in, R.anim.meitu_camera__slide_left_out);
            }
            if (entryMode == 2) {
                // Full-screen mode drops the slide animation's transition.
                transaction.setTransition(0);
            }
            transaction.show(thumbFragment);
        } else {
            if (anim) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }
            // Closing hides all three fragments, so the next open starts from the thumbnails.
            transaction.hide(thumbFragment).hide(bucketFragment).hide(galleryFragment);
        }
        transaction.commitAllowingStateLoss();

        if (bottomBar != null) {
            bottomBar.setBarVisible(visible);
        }

        // Calls made with triggered == false change the views but do not notify the listener.
        if (toggleListener != null && triggered) {
            if (visible) {
                toggleListener.open();
            } else {
                toggleListener.close();
            }
        }
    }

    /**
     * 设置相册开关回调监听器
     *
     * @param listener 回调
     */
    public void setToggleListener(AlbumToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * 设置这一次可以选择的最大的图片数量
     *
     * @param maxCount 最大图片数量
     */
    public void setMaxCount(int maxCount) {
        // The stored value is used only in the limit toast; selectionManager receives the same
        // number and performs the actual limit check.
        this.maxCount = maxCount;
        if (selectionManager != null) {
            selectionManager.setMaxCount(maxCount);
        }
    }
}
