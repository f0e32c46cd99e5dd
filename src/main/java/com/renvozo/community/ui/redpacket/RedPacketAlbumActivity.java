/*
 * An album screen for picking images to publish as a community feed for a red-packet cover. Once
 * the storage permission is granted, an image grid, a bucket list and a full-size preview are
 * added to one container, and the show* helpers switch between them. Back navigation goes from
 * preview to grid to bucket list and then closes the screen. Selections made in the preview pass
 * through toggleImage into one ImageListManager capped at nine, which also sets the confirm button
 * state. Confirm runs a login check and then a storage check before submitting the feed, and both
 * publish and cancel are logged as analytics events.
 */
package com.renvozo.community.ui.redpacket;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import media.selection.SelectedImageStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.gallery.ImageListManager;
import app.image2.ImageUtils;
import app.publish.UploadCallback;
import toast.ToastUtil;
import frame.GlideRequestsFactory;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.ui.BucketFragment;
import com.renvozo.album2.ui.GalleryFragment;
import com.renvozo.album2.ui.ImageFragment;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.analyticswrapper.PageTracker;
import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;
import com.renvozo.community.ui.publish.bean.PublishImage;
import com.renvozo.community.ui.publish.viewmodel.CommunityPublishViewModel;
import com.renvozo.community.ui.redpacket.redpacket.publish.PublishRedPacketManager;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.ArrayList;

import kotlin.Unit;

public class RedPacketAlbumActivity extends PermissionCompatActivity {
    public static final int NO_FLAGS = 0;

    private View confirmButtonLayout;
    private ImageView confirmIcon;
    private TextView confirmText;

    /**
     * Shared selection state: the grid uses it as its image filter and the preview as its selected
     * adapter. It stays null until initFragments runs, which happens only after the permission is
     * granted, so every reader checks for null.
     */
    private ImageListManager selectionModel;
    @Nullable
    private ImageFragment photoFragment;
    @Nullable
    private BucketFragment bucketFragment;
    @Nullable
    private GalleryFragment previewFragment;

    @ExportedMethod
    public static void startRedPacketActivity(Context context) {
        Intent intent = new Intent(context, RedPacketAlbumActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Resolves the bucket for the app's save directory, after clearing the static grid state in
     * SelectedImageStore so the grid does not restore an earlier session. For
     * "/sdcard/Pictures/App/" one trailing slash is stripped, giving path "/sdcard/Pictures/App".
     * If MediaUtil finds no bucket, a BucketInfo is built from the name "App" and that path.
     */
    public BucketInfo getDefaultBucket() {
        // 清除记忆数据
        SelectedImageStore.pendingSelectionTag = null;
        SelectedImageStore.listStateParcelable = null;
        SelectedImageStore.scrollStateParcelable = null;

        String bucketPath = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
        //过滤掉尾部的/
        bucketPath = bucketPath.endsWith("/") ?
                bucketPath.substring(0, bucketPath.length() - 1) :
                bucketPath;

        BucketInfo bucketInfo = MediaUtil.findBucketByPath(this, bucketPath, false);
        if (bucketInfo != null) {
            return bucketInfo;
        }
        return new BucketInfo(null, null, 0L,
                bucketPath.substring(bucketPath.lastIndexOf("/") + 1), bucketPath, 0);
    }

    /**
     * Back goes from the visible preview to the grid, and from the visible grid to the bucket
     * list. In any other case, including when the fragments were never created, a cancel event is
     * logged and the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (previewFragment != null && previewFragment.isVisible()) {
            showGridFragment();
            return;
        }

        if (photoFragment != null && photoFragment.isVisible()) {
            showBucketFragment();
            return;
        }
        //统计点击取消按钮
        trackPublishEvent(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_album);
        // Translucent bars plus the immersive flags below let the layout draw full screen with the
        // status and navigation bars hidden.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Fragments are created only in onAllGranted. If the permission is denied, the container
        // stays empty and selectionModel stays null, so the confirm button keeps its unselected
        // state.
        checkPermission(new String[]{WRITE_EXTERNAL_STORAGE},
                new SimplePermissionResultAdapter() {
                    @Override
                    public void onAllGranted(@NonNull String[] permissions) {
                        if (permissions[0].equals(WRITE_EXTERNAL_STORAGE)) {
                            //相册
                            initFragments();
                        }
                    }
                });

        confirmButtonLayout = findViewById(R.id.red_packet_album_btn_ll);
        confirmIcon = findViewById(R.id.red_packet_album_btn_icon);
        confirmText = findViewById(R.id.red_packet_album_btn_text);

        confirmButtonLayout.setOnClickListener(this::onConfirmClicked);

        // Text and icon from PublishRedPacketManager replace the layout defaults only when they
        // are non-empty. The placeholder icon shows while Glide loads the remote one.
        if (!TextUtils.isEmpty(PublishRedPacketManager.getPublishText2())) {
            confirmText.setText(PublishRedPacketManager.getPublishText2());
        }
        if (!TextUtils.isEmpty(PublishRedPacketManager.getPublishIcon2())) {
            GlideRequestsFactory.with(this).load(PublishRedPacketManager.getPublishIcon2()).placeholder(R.drawable.red_packet_small_icon).into(confirmIcon);
        }
        // Nothing is selected yet, so this sets the dimmed, unselected look.
        updateConfirmButton();

        // Type 6 is read back by trackPublishEvent as the "source" parameter.
        PublishStore.INSTANCE.setPublishType(6);//红包封面
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * 初始化图片Fragment
     */
    private void initFragments() {
        // All three fragments are added to the same container in one transaction. The bucket list
        // and the preview start hidden, so only the grid shows at first.
        BucketInfo bucketInfo = getDefaultBucket();
        photoFragment = ImageFragment.newInstanceForCrop(bucketInfo);
        photoFragment.setCallback(new PhotoGridListener());

        selectionModel = new ImageListManager();
        // Nine matches the count in the "at most" toast that toggleImage shows.
        selectionModel.setMaxCount(9);
        photoFragment.markVideoNotClickable();
        photoFragment.setImageFilter(selectionModel);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        int albumContainer = R.id.album_container;
        tx.add(albumContainer, photoFragment);

        bucketFragment = BucketFragment.newInstanceWithoutCamera(bucketInfo, false);
        bucketFragment.setForceLoad(true);
        bucketFragment.setAutoLoad(false);
        bucketFragment.setListener(new BucketSelectionListener());
        tx.add(albumContainer, bucketFragment).hide(bucketFragment);

        previewFragment = GalleryFragment.newVideoSelectInstance(false);
        previewFragment.setAutoLoad(false);
        previewFragment.setListener2(new AlbumPickerListener());
        previewFragment.setSelectedAdapter(selectionModel);
        tx.add(albumContainer, previewFragment).hide(previewFragment);

        // commitAllowingStateLoss keeps the commit from throwing if the permission callback
        // arrives after the activity state was saved.
        tx.show(photoFragment).commitAllowingStateLoss();
    }

    private void onConfirmClicked(View view) {
        // updateConfirmButton sets the text's selected state only when the selection is non-empty,
        // so the state works as an enabled flag.
        if (confirmText.isSelected()) {
            submitSelectedImages();
        } else {
            ToastUtil.showResToast(R.string.red_packet_album_select_photo_toast);
        }
    }

    /**
     * Selecting an image first checks the nine-image limit, then decodes only the image bounds.
     * GIFs are refused, and so is any width/height ratio outside 0.2 to 5. For example, 1000x5000
     * gives 0.2 and is accepted, while 1080x6000 gives 0.18 and is refused. Null bounds, meaning
     * the file could not be decoded, show a retry toast. Deselecting always removes the image and
     * refreshes the button.
     */
    private void toggleImage(ImageInfo item, boolean isSelected) {
        if (isSelected) {
            //点击图片选中
            if (selectionModel.isLimitReached()) {
                // getSecureContextForUI can return null, in which case no toast is shown.
                PermissionCompatActivity activity = (PermissionCompatActivity) getSecureContextForUI();
                if (activity != null) {
                    //已经选满9张
                    activity.showCenterToast(BaseApplication.getApplication().getString(
                            R.string.meitu_camera__select_nine_pictures_at_most_amount, 9));
                }
            } else {
                BitmapFactory.Options imageOptions = ImageUtils.decodeBounds(item.getImagePath());
                if (imageOptions != null) {
                    if ("image/gif".equalsIgnoreCase(imageOptions.outMimeType)) {
                        ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
                    } else {
                        // This is float division, so a zero height gives Infinity or NaN. Both
                        // fail the range test below and are refused with the size toast.
                        float ratio = (float) imageOptions.outWidth / (float) imageOptions.outHeight;
                        if (ratio <= 5.0f && ratio >= 0.2f) {
                            selectionModel.addImage(item);
                            updateConfirmButton();
                        } else {
                            ToastUtil.showResToast(com.renvozo.framework.R.string.community_publish_picture_size_limit);
                        }
                    }
                } else {
                    ToastUtil.showResToast(R.string.choosen_pic_del_retry);
                }
            }
        } else {
            //点击图片取消选中
            selectionModel.removeImage(item);
            updateConfirmButton();
        }
    }

    /**
     * Grid callbacks. Only two of them act: back opens the bucket list, and tapping an image opens
     * the preview at that position in the bucket.
     */
    private class PhotoGridListener implements ImageFragment.ImageFragmentCallback {
        @Override
        public void onCancelClick() {

        }

        @Override
        public void onBack(boolean finish) {
            showBucketFragment();
        }

        @Override
        public void onCameraBackgroundClick() {

        }

        @Override
        public boolean onAddToPuzzle(BucketInfo info, ImageInfo item, int position) {
            return false;
        }

        @Override
        public void onRightNaviClick() {

        }

        @Override
        public void onImageEdit(BucketInfo info, ImageInfo item, int position) {
            showPreviewFragment(info, position);
        }

        @Override
        public void onImagePreview(BucketInfo info, ImageInfo selected, int position) {

        }

        @Override
        public void onPureColorClick() {

        }
    }

    private class BucketSelectionListener implements BucketFragment.BucketListener {
        @Override
        public void onCancelClick() {

        }

        @Override
        public void onBackClick() {
            // Leaving from the bucket list ends the flow, so it is logged as a cancel just like a
            // system back press.
            trackPublishEvent(false);
            finish();
        }

        @Override
        public void onBucketSelected(BucketInfo bucketInfo) {
            // The fragments exist only after initFragments, so a callback that arrives earlier is
            // ignored.
            if (photoFragment == null) {
                return;
            }
            if (bucketFragment == null) {
                return;
            }
            if (bucketInfo == null) {
                return;
            }
            photoFragment.setCurrentBucket(bucketInfo);
            showGridFragment();
        }

        @Override
        public void onRightNaviClick() {

        }
    }

    /**
     * Preview callbacks. An empty bucket falls back to the bucket list, back returns to the grid,
     * and selection changes go through toggleImage.
     */
    private class AlbumPickerListener implements GalleryFragment.GalleryListener {

        @Override
        public void onBucketEmpty() {
            showBucketFragment();
        }

        @Override
        public void onBackPressed2() {
            showGridFragment();
        }

        @Override
        public void onProcessMenuClick(ImageInfo item) {

        }

        @Override
        public boolean onAddToPuzzle(BucketInfo info, ImageInfo item, int position) {
            return false;
        }

        @Override
        public void onCancelClick() {

        }

        @Override
        public void onPageChanged(ImageInfo item, int position, int total) {
            // Refreshes the checkbox so it matches the selection state of the newly shown image.
            previewFragment.updateSelectCheckbox();
        }

        @Override
        public void onRightNaviClick() {

        }

        @Override
        public void onItemSelectChanged(BucketInfo info, ImageInfo item, int position, boolean isSelected) {
            if (photoFragment == null) {
                return;
            }
            if (previewFragment == null) {
                return;
            }
            toggleImage(item, isSelected);
            // The checkbox is refreshed after toggleImage because a requested selection may have
            // been refused by the limit, GIF or ratio checks.
            previewFragment.updateSelectCheckbox();
        }

        @Override
        public void onHiddenChanged2(BucketInfo info, ImageInfo item, boolean isSelected) {
        }
    }

    /**
     * Builds an upload feed that carries only the images, with every other field null or false.
     * Only a successful upload acts: it goes to the home screen and closes this activity, while
     * onResult is ignored. The Unit return lets the method serve as the body of a Kotlin function
     * lambda.
     */
    private Unit publishFeed(ArrayList<PublishImage> images) {
        CommunityPublishViewModel.PublishCompanion.submitFeed(this,
                CommunityUploadFeed.newInstance(false, images,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false),
                new UploadCallback() {

                    @Override
                    public void onFeedUploaded(CommunityUploadFeed uploadFeed, FeedBean feedBean) {
                        CommunityPublishViewModel.goHome(RedPacketAlbumActivity.this);
                        RedPacketAlbumActivity.this.finish();
                    }

                    @Override
                    public void onResult(int i, final String s) {
                    }
                });
        return Unit.INSTANCE;
    }

    private Unit startPublishFlow(ArrayList<PublishImage> images) {
        // Publishing runs only after CommunityPublishActivity's storage permission check passes.
        CommunityPublishActivity.checkStoragePermission(this, () -> publishFeed(images));
        return Unit.INSTANCE;
    }

    /**
     * Called on back press, on bucket-list back and on confirm. The "source" parameter is the
     * publish type, which onCreate sets to 6. Only a publish adds "recreate". The other parameters
     * are fixed, and the event id and numeric argument differ between confirm (1) and cancel (0).
     */
    public static void trackPublishEvent(boolean isPublish) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("source", String.valueOf(PublishStore.INSTANCE.getPublishType())));
        if (isPublish) {
            params.add(new EventParam.Param("recreate", "0"));
        }
        //feed_type
        params.add(new EventParam.Param("feed_type", "0"));
        //feed_cnt
        params.add(new EventParam.Param("feed_cnt", String.valueOf(1)));
        //location_id
        params.add(new EventParam.Param("location_id", ""));
        //is_describe
        params.add(new EventParam.Param("is_describe", "1"));
        //is_red
        params.add(new EventParam.Param("is_red", "1"));
        if (isPublish) {
            PageTracker.getInstance().trackEventWithId(1, 9999, "publish_confirm", 0L, 1, params);
        } else {
            PageTracker.getInstance().trackEventWithId(1, 9999, "publish_cancel", 0L, 0, params);
        }
    }

    /**
     * 跳转到发布页
     */
    private void submitSelectedImages() {
        // Does nothing when the fragments were never created or nothing is selected.
        // onConfirmClicked already blocks the empty case through the selected flag.
        if (selectionModel == null || selectionModel.isEmpty()) {
            return;
        }
        //统计点击发布按钮
        trackPublishEvent(true);

        // Converts the selection into publish images by path, keeping the order given by
        // getImages.
        ArrayList<PublishImage> images = new ArrayList<>(selectionModel.getImages().size());
        for (ImageInfo selectedImage : selectionModel.getImages()) {
            images.add(PublishImage.newInstance(selectedImage.getImagePath()));
        }
        // The draft flag and default topic are stored before the login check, so they stay set
        // even if the login does not finish.
        PublishStore.INSTANCE.setDraft(true);
        PublishStore.INSTANCE.setTopic("全民晒图季");//红包封面使用默认话题

        // The call chain is login check, then startPublishFlow, then storage check, then
        // publishFeed.
        CommunityPublishActivity.checkLoginAndRun(this, true, () -> startPublishFlow(images));
    }

    /**
     * 更新底部按钮状态
     */
    private void updateConfirmButton() {
        //已经选中了至少1张图片显示高亮(选中)
        if (selectionModel == null || selectionModel.isEmpty()) {
            confirmButtonLayout.setSelected(false);
            // The dimmed icon and the unselected text mark the button as inactive.
            // onConfirmClicked reads the text's selected state.
            confirmIcon.setAlpha(0.6f);
            confirmText.setSelected(false);
        } else {
            confirmButtonLayout.setSelected(true);
            confirmIcon.setAlpha(1f);
            confirmText.setSelected(true);
        }
    }

    /**
     * 子目录fragment显隐动画
     */
    private void showBucketFragment() {
        // Does nothing unless the activity is available and all three fragments exist. It shows
        // only the bucket list, using a quick fade.
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (photoFragment == null) {
            return;
        }
        if (bucketFragment == null) {
            return;
        }
        if (previewFragment == null) {
            return;
        }
        previewFragment.toggleSelectBar(true);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        tx.setCustomAnimations(com.renvozo.framework.R.anim.fade_in_quick, com.renvozo.framework.R.anim.fade_out_quick);
        tx.hide(photoFragment).show(bucketFragment).hide(previewFragment);
        tx.commitAllowingStateLoss();
    }

    /**
     * 值显图片fragment显隐动画
     */
    private void showPreviewFragment(@Nullable BucketInfo info, int index) {
        // Points the preview at the tapped position and shows it on top. Unlike the other two
        // helpers, it hides neither the grid nor the bucket list.
        if (previewFragment == null) {
            return;
        }
        if (info == null) {
            return;
        }
        previewFragment.setBucketAndPosition(info, index);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        tx.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        tx.show(previewFragment);
        tx.commitAllowingStateLoss();
    }

    /**
     * 图片fragment显隐动画
     */
    private void showGridFragment() {
        // The reverse of showBucketFragment: it shows only the grid, under the same guards and
        // with the same fade.
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (photoFragment == null) {
            return;
        }
        if (bucketFragment == null) {
            return;
        }
        if (previewFragment == null) {
            return;
        }
        previewFragment.toggleSelectBar(true);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        tx.setCustomAnimations(com.renvozo.framework.R.anim.fade_in_quick, com.renvozo.framework.R.anim.fade_out_quick);
        tx.show(photoFragment).hide(bucketFragment).hide(previewFragment);
        tx.commitAllowingStateLoss();
    }
}
