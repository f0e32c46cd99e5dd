/*
 * Runs a single-purpose album picker that hands a file path back to its caller: either a video
 * whose audio is extracted to a music file, or one chosen image. A show-flags int from the launch
 * intent sets the mode (bit 1 video, bit 2 image) and the value passed as requestVideoFirst (bit
 * 4). It also decides whether the last chosen bucket path is reused and saved (0x10000).
 * setupFragments builds the bucket list plus the fragment for the active mode, all sharing one
 * AlbumViewModel, and switchFragment shows one of them at a time by tag. The mode fragment's
 * listener ends the activity with a result, while back steps to the bucket list before finishing.
 */
package com.renvozo.videoedit.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.album.AlbumViewModel;

import album.AlbumBucketFragment;

import app.image2.ImageUtils;

import clickutil.RapidActionGuard;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ActivityUtils;
import com.renvozo.util.DrawableUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.album.fragment.AlbumExtractFragment;
import com.renvozo.videoedit.album.fragment.ExtractMusicFragment;

import notch.ActivityCallbacks;

import toast.ToastUtil;

import java.util.Objects;

/**
 * 用于选取视频提取音频或者选取单张图片的相册界面
 */
public class VideoAlbumActivity extends PermissionCompatActivity implements View.OnClickListener, ActivityCallbacks {

    /**
     * Being static, this value outlives the activity instance and carries the last chosen bucket
     * path to the next launch in the same process. It is read only when the 0x10000 flag is set.
     */
    private static String lastSelectedPath; //最后选择的文件路径

    private ImageView backIcon;
    private TextView cancelView;
    private TextView titleView;

    private AlbumBucketFragment albumFragment; //相册列表页面
    private ExtractMusicFragment videoExtractFragment; //选取视频并提取音频界面
    private AlbumExtractFragment imageSelectFragment; //选取单张图片界面
    private String currentFragmentTag;  //记录当前fragment的标签
    private AlbumViewModel viewModel;
    /**
     * Created lazily by showProgress and reset to null by dismissProgress.
     */
    private MtprogressDialog progressDialog = null;

    /**
     * The bits tested in this class are 1 for video mode, 2 for image mode, 4 passed as
     * requestVideoFirst, and 0x10000 to reuse and save the last selection. For example,
     * launchForExtractMusic passes 257: 257 & 1 is 1 and 257 & 2 is 0, which gives video mode.
     */
    private int showFlags = 0; //记录所有的展示类型

    /**
     * 是否是图片展示模式
     */
    private boolean isImageMode() {
        return (showFlags & 2) == 2;
    }

    /**
     * 当前展示的列表是否和当前模式匹配
     */
    private boolean isCurrentFragmentMatchingMode() {
        // Video is tested first, so flags with both bits set count as video mode here. With
        // neither bit set, no tag matches and the result is false.
        if (isVideoMode()) {
            return Objects.equals(currentFragmentTag, "VideoThumbnailAndExtractFragment");
        } else if (isImageMode()) {
            return Objects.equals(currentFragmentTag, "ImageThumbnailAndSelectOneFragment");
        }
        return false;
    }

    /**
     * 是否是视频展示模式
     */
    private boolean isVideoMode() {
        return (showFlags & 1) == 1;
    }


    private void setupFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null && fragmentManager != null) {
            //获取之前的fragment
            Fragment fragment = fragmentManager.findFragmentByTag("PageAlbumFragment");
            if (fragment instanceof AlbumBucketFragment) {
                albumFragment = (AlbumBucketFragment) fragment;
            }

            Fragment extractFragment = fragmentManager.findFragmentByTag("VideoThumbnailAndExtractFragment");
            if (extractFragment instanceof ExtractMusicFragment) {
                videoExtractFragment = (ExtractMusicFragment) extractFragment;
            }

            Fragment imageExtractFragment = fragmentManager.findFragmentByTag("ImageThumbnailAndSelectOneFragment");
            if (imageExtractFragment instanceof AlbumExtractFragment) {
                imageSelectFragment = (AlbumExtractFragment) imageExtractFragment;
            }
        }
        if (albumFragment == null) {
            // The full flag word is handed to the bucket list.
            albumFragment = AlbumBucketFragment.newInstance(showFlags);
        }
        // Only a missing fragment for the current mode is created. With neither mode bit set, only
        // the bucket list exists.
        if (videoExtractFragment == null && isVideoMode()) {
            String pathToSaveMusic = getIntent().getStringExtra("ARG_PATH_TO_SAVE_MUSIC");
            videoExtractFragment = ExtractMusicFragment.newInstance(pathToSaveMusic);
        } else if (imageSelectFragment == null && isImageMode()) {
            String savePath = null;
            // With 0x10000 set, the previous bucket path is preferred, and a null or empty path
            // falls back to the app's save directory. For example, on the first launch in a
            // process lastSelectedPath is null, so the save directory is used.
            if ((showFlags & 0x10000) == 0x10000) {
                savePath = lastSelectedPath;
            }
            if (savePath == null || savePath.length() < 1) {
                savePath = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
            }
            imageSelectFragment = AlbumExtractFragment.newInstance(savePath);
        }

        // The listener and view model are set on every create, including on fragments recovered by
        // tag.
        albumFragment.setListener(bucket -> onBucketSelected(bucket));
        albumFragment.setViewModel(viewModel);
        if (videoExtractFragment != null && isVideoMode()) {
            videoExtractFragment.setViewModel(viewModel);
            videoExtractFragment.setExtractListener(new ExtractMusicFragment.ExtractListener() {
                @Override
                public void onExtractFinished(boolean succeed, String musicPath) {
                    // The progress dialog is dismissed for both outcomes before the result is
                    // handled.
                    dismissProgress();
                    if (succeed) {
                        Intent data = new Intent();
                        // On success the extracted path is returned under
                        // RESULT_KEY_EXTRACTED_MUSIC_TO and the activity closes. On failure only a
                        // toast is shown and the picker stays open.
                        data.putExtra("RESULT_KEY_EXTRACTED_MUSIC_TO", musicPath);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        ToastUtil.showResToast(R.string.failed_to_extract_music);
                    }
                }

                @Override
                public void onExtractStarted(String tips) {
                    showProgress(tips);
                }

            });
        } else if (imageSelectFragment != null && isImageMode()) {
            imageSelectFragment.setViewModel(viewModel);
            imageSelectFragment.setExtractListener(new AlbumExtractFragment.ExtractListener() {
                @Override
                public void onExtract(boolean succeed, String outputFile) {
                    dismissProgress();
                    if (succeed) {
                        BitmapFactory.Options options = ImageUtils.decodeBounds(outputFile);
                        // A GIF output is refused with a toast, and the activity stays open
                        // without setting a result. A null result from decodeBounds is treated as
                        // not a GIF.
                        if (options != null && "image/gif".equalsIgnoreCase(options.outMimeType)) {
                            ToastUtil.showToastWithContext(VideoAlbumActivity.this.getApplicationContext(), getString(R.string.meitu_album__toast_gif_not_supported));
                            return;
                        }
                        Intent data = new Intent();
                        data.putExtra("RESULT_KEY_SELECTED_IMAGE_PATH", outputFile);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        // Unlike the music flow, a failed image selection closes the picker with
                        // RESULT_CANCELED.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            });
        }
    }

    private void onBucketSelected(BucketInfo bucketInfo) {
        // Bit 4 is forwarded as the requestVideoFirst argument; launchForImageSelect sets it when
        // backView is true.
        boolean requestVideoFirst = (showFlags & 4) == 4;
        viewModel.selectBucket(VideoAlbumActivity.this, bucketInfo, requestVideoFirst, true);
        // Only the mode fragment that exists receives the bucket, with video checked first.
        if (videoExtractFragment != null) {
            videoExtractFragment.setBucketInfo(bucketInfo);
        } else if (imageSelectFragment != null) {
            imageSelectFragment.setBucket(bucketInfo);
        }

        if (isVideoMode()) {
            switchFragment("VideoThumbnailAndExtractFragment");
        } else if (isImageMode()) {
            switchFragment("ImageThumbnailAndSelectOneFragment");
        }
        // Stored after every selection, whether or not 0x10000 is set, but read only when that
        // flag is present.
        lastSelectedPath = bucketInfo.getBucketPath();
    }

    private void setTitle(String bucketName) {
        titleView.setText(bucketName);
    }

    private void observeTitle() {
        // Bucket name changes from the view model overwrite the title while this activity is
        // active.
        viewModel.bucketNameData.observe(this, this::setTitle);
    }

    private void handleBack() {
        // From the bucket list, or any tag that does not match the mode, back finishes. On the
        // mode page the fragment may handle back itself, and only a false return shows the bucket
        // list. For example, in image mode with the gallery open, hideGalleryIfShown returns true,
        // so nothing is switched.
        if (isCurrentFragmentMatchingMode()) {
            if (videoExtractFragment != null && !videoExtractFragment.handleBackPress()) {
                switchFragment("PageAlbumFragment");
            } else if (imageSelectFragment != null && !imageSelectFragment.hideGalleryIfShown()) {
                switchFragment("PageAlbumFragment");
            }
        } else {
            finish();
        }
    }

    private void bindClickListeners() {
        backIcon.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void switchFragment(String fragmentTag) {
        // A repeated request for the current tag is ignored.
        if (Objects.equals(currentFragmentTag, fragmentTag)) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if ("PageAlbumFragment".equals(fragmentTag)) {
            if (!albumFragment.isAdded()) {
                transaction.add(R.id.fl_content, albumFragment, "PageAlbumFragment");
            }
            transaction.show(albumFragment);
            // Hides whichever mode fragment exists, checking video first.
            if (videoExtractFragment != null) {
                transaction.hide(videoExtractFragment);
            } else if (imageSelectFragment != null) {
                transaction.hide(imageSelectFragment);
            }
            titleView.setText(R.string.album_name);
        } else if ("VideoThumbnailAndExtractFragment".equals(fragmentTag)) {
            // This branch is reached only in video mode, where setupFragments has created
            // videoExtractFragment.
            if (!videoExtractFragment.isAdded()) {
                transaction.add(R.id.fl_content, videoExtractFragment, "VideoThumbnailAndExtractFragment");
            }
            transaction.show(videoExtractFragment).hide(albumFragment);
            BucketInfo bucket = viewModel.getSelectedBucket().getValue();
            if (bucket != null) {
                titleView.setText(bucket.getBucketName());
            }
        } else if ("ImageThumbnailAndSelectOneFragment".equals(fragmentTag)) {
            // This branch is reached only in image mode, where setupFragments has created
            // imageSelectFragment.
            if (!imageSelectFragment.isAdded()) {
                transaction.add(R.id.fl_content, imageSelectFragment, "ImageThumbnailAndSelectOneFragment");
            }
            transaction.show(imageSelectFragment).hide(albumFragment);
            BucketInfo bucket = viewModel.getSelectedBucket().getValue();
            if (bucket != null) {
                titleView.setText(bucket.getBucketName());
            }
        }
        // commitAllowingStateLoss lets a switch made after onSaveInstanceState go through instead
        // of throwing.
        transaction.commitAllowingStateLoss();
        currentFragmentTag = fragmentTag;
    }

    /**
     * 显示正在处理的进度提示框
     *
     * @param processTips 提示文字
     */
    private void showProgress(String processTips) {
        // The dialog is built once and reused until dismissProgress clears it, so processTips
        // takes effect only when a new dialog is created. If ActivityUtils.getAliveActivity finds
        // no live activity, nothing is shown.
        if (progressDialog == null) {
            if (ActivityUtils.getAliveActivity(this) == null) {
                return;
            }
            // runTask has no body here; the dialog is closed by dismissProgress, called from the
            // extract listeners.
            progressDialog = new MtprogressDialog(this, false, processTips) {
                @Override
                public void runTask() {

                }
            };

        }
        progressDialog.show();
    }

    /**
     * 启动Activity选取音频提取功能的视频
     */
    public static void launchForExtractMusic(Activity activity, int requestCode, String savePath) {
        Intent intent = new Intent(activity, VideoAlbumActivity.class);
        intent.putExtra("ARG_PATH_TO_SAVE_MUSIC", savePath);
        // 257 equals 0x101, so isVideoMode is true and isImageMode is false. The full value also
        // reaches AlbumBucketFragment.newInstance.
        intent.putExtra("ARG_SHOW_FLAGS", 257);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动Activity选取单张图片
     */
    public static void launchForImageSelect(Activity activity, int requestCode, boolean retainLastSelection, boolean backView) {
        Intent intent = new Intent(activity, VideoAlbumActivity.class);
        // 0x202 sets bit 2 for image mode. For example, retainLastSelection and backView both true
        // give 0x202 | 0x10000 | 4 = 0x10206.
        int flags = 0x202;
        if (retainLastSelection) {
            flags |= 0x10000;
        }
        if (backView) {
            flags |= 4;
        }
        intent.putExtra("ARG_SHOW_FLAGS", flags);
        activity.startActivityForResult(intent, requestCode);
    }


    private void initView() {
        backIcon = findViewById(R.id.iv_back);
        cancelView = findViewById(R.id.tv_cancel);
        titleView = findViewById(R.id.tv_title);

        backIcon.setImageDrawable(DrawableUtils.getTintedDrawable(this, R.drawable.uxkit_widget__toolbar_back_black_released, R.color.white));
        cancelView.setVisibility(View.VISIBLE);

        // This is the first title, shown before any bucket is chosen. Image is checked first here,
        // unlike the video-first order used elsewhere in this class.
        if (isImageMode()) {
            titleView.setText(R.string.meitu_album_all_pic);
        } else if (isVideoMode()) {
            titleView.setText(R.string.meitu_album_all_video);
        } else {
            titleView.setText(R.string.meitu_album_pic_video);
        }
    }

    @Override
    public void onClick(View v) {

        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            handleBack();
        } else if (id == R.id.tv_cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_album);
        // Defaults to 0 when no flags are passed. Then neither mode is active and onCreate
        // switches to no page.
        showFlags = getIntent().getIntExtra("ARG_SHOW_FLAGS", 0);

        // The view model is scoped to this activity, so it survives configuration changes and is
        // shared with every fragment set up next.
        viewModel = ViewModelProviders.of(this).get(AlbumViewModel.class);
        setupFragments(savedInstanceState);
        initView();
        bindClickListeners();
        observeTitle();
        // initView has already bound titleView, which switchFragment writes to.
        if (isVideoMode()) {
            switchFragment("VideoThumbnailAndExtractFragment");
        } else if (isImageMode()) {
            switchFragment("ImageThumbnailAndSelectOneFragment");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the key stops the default back handling, so handleBack alone decides
            // whether to stay, show the bucket list or finish.
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * 消除进度提示框
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            // The dialog is dismissed and the field cleared, so the next showProgress builds a
            // fresh dialog with its own tips.
            progressDialog.dismissDialog();
            progressDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With 0x10000 set, the image fragment saves its selection each time the activity stops.
        if ((showFlags & 0x10000) == 0x10000) {
            if (imageSelectFragment != null)
                imageSelectFragment.saveSelection();
        }
    }
}
