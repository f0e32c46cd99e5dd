/*
 * Shows one artist album. onCreate builds the toolbar and the fragment, then initData reads the
 * album id from the launching intent and starts a MaterialLoader while a waiting dialog is up.
 * Loader callbacks lead to handleLoaded, handleFailed or handleServerError, which dismiss the
 * dialog and then fill the AlbumDetailFragment, reveal the network error view, or finish the
 * screen and post an AlbumRefreshEvent. The loaded entity is kept in subCategory and read later by
 * the share dialog, the toolbar title and the download button, so those only act after a
 * successful load.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.uxkit.widget.ArtistDownloadButton;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.common.bean.ShareBean;

import java.util.ArrayList;

import app.artistalbum.AlbumDetailFragment;
import app.material.MaterialLoader;
import clickutil.RapidActionGuard;
import event.AppEventBus;
import com.renvozo.debug.Logger;
import toast.ToastUtil;

public class ActivityArtistAlbumDetail extends AbsWebviewH5Activity implements View.OnClickListener {
    /**
     * -1 means no album. It stays -1 when the intent lacks the extra; then nothing is loaded and
     * the share button does nothing.
     */
    private long albumId = -1L;
    private TextView titleView;
    private ImageButton rightNaviButton;
    /**
     * Set only by showAlbum with non-null data and null until then, which is why the share dialog,
     * the toolbar title and the download reset check it before use.
     */
    private StickerEntity2 subCategory; //一级分类实体
    private ArtistDownloadButton downloadButton;
    /**
     * Assigned before loadWithId runs, so onDestroy can cancel even the first request while it is
     * still pending.
     */
    private MaterialLoader loadCallback;
    //素材列表Fragment
    private AlbumDetailFragment albumFragment;
    /**
     * Created lazily by showLoading and reused for the life of the activity.
     */
    private WaitingDialog loadingDialog;

    /**
     * Static, so every instance of this activity shares one list; onCreate and onDestroy both
     * clear it.
     */
    protected static ArrayList<ShareBean> shareBeans = new ArrayList<>();

    private void showShareDialog() {
        // Both the id and the loaded entity are required, so taps before a successful load are
        // ignored.
        if (albumId != -1 && subCategory != null) {
            AlbumShareDialog albumShareDialog = AlbumShareDialog.newInstance(albumId, subCategory.getListImageUrl());
            albumShareDialog.show(getSupportFragmentManager(), ActivityArtistAlbumDetail.class.getSimpleName());
        }
    }

    private void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden, so onDestroy can
        // call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    //主分类入口的数据初始化
    private void initData() {
        Intent ta = getIntent();
        if (ta != null) {
            // A missing extra yields -1, which skips the whole load below: no dialog appears and
            // the list stays empty.
            albumId = ta.getLongExtra("artist_album_id", -1);
            if (albumId != -1) {
                // 立即显示loading进度条
                showLoading();
                (loadCallback = new MaterialLoader<StickerEntity2>() {
                    private void handleLoaded(StickerEntity2 albumEntity) {
                        dismissLoading();
                        showAlbum(albumEntity);
                    }

                    private void handleFailed() {
                        showNetworkError();
                        dismissLoading();
                    }

                    private void handleServerError(String errorMessage) {
                        dismissLoading();
                        // Null or empty messages are skipped, so no blank toast appears.
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastUtil.showShortToast(errorMessage);
                        }
                        // A server error closes the screen, and the event carries albumId so
                        // AppEventBus subscribers can react to this album.
                        finish();
                        AppEventBus.getDefault().post(new AlbumRefreshEvent(albumId));
                    }

                    @Override
                    protected void onDataFailed(int statusCode) {
                        // Every callback goes through securelyRunOnUiThread before it touches the
                        // dialog or any views.
                        securelyRunOnUiThread(this::handleFailed);
                    }

                    @Override
                    protected void onServerError(long statusCode, String errorMessage) {
                        // super runs first, before the UI work is queued.
                        super.onServerError(statusCode, errorMessage);
                        securelyRunOnUiThread(() -> handleServerError(errorMessage));
                    }

                    @Override
                    protected void onDataLoaded(@NonNull StickerEntity2 data) {
                        securelyRunOnUiThread(() -> handleLoaded(data));
                    }
                }).loadWithId(albumId);
            }
        }
    }

    private void initViews(Bundle savedInstanceState) {
        rightNaviButton = (ImageButton) findViewById(R.id.btn_toolbar_right_navi);
        rightNaviButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        titleView.setText(R.string.meitu_material_center__artist_album);

        downloadButton = (ArtistDownloadButton) findViewById(R.id.album_download_btn);
        downloadButton.setOnClickListener(this);

        // After recreation the fragment manager has already restored the fragment under this tag;
        // reusing it keeps showAlbum from stacking a second copy, so the tag must match the one in
        // showAlbum.
        if (savedInstanceState != null) {
            albumFragment = (AlbumDetailFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_artist_album_detail");
        }
        if (albumFragment == null) {
            albumFragment = new AlbumDetailFragment();
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(dialog -> {
            });
            // Back on the dialog finishes the whole activity, not just the dialog.
            loadingDialog.setOnKeyListener(this::onLoadingKeyDown);
        }
        loadingDialog.show();
    }

    /**
     * Back cancels the dialog and closes the screen; any exception from cancel is printed and
     * finish still runs. Returning false leaves the key unconsumed.
     */
    private boolean onLoadingKeyDown(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && loadingDialog.isShowing()) {
            try {
                loadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
        return false;
    }

    private void showAlbum(StickerEntity2 info) {
        // A null entity is handled like a network failure.
        if (info == null) {
            showNetworkError();
        } else {
            subCategory = info;
            // 设置专辑数据
            albumFragment.setAlbumInfo(info);

            // Status 1 shows downloaded and 2 shows downloading; any other value, e.g. 0, shows
            // the download button after applying the album's unlock flag.
            switch (subCategory.getDownloadStatus()) {
                case 1: {
                    downloadButton.showDownloadedState();
                }
                break;
                case 2: {
                    downloadButton.showDownloadingState();
                }
                break;
                default: {
                    downloadButton.setUnlockStatus(subCategory.isUnloadStatus());
                    downloadButton.showDownloadState();
                }
                break;
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The fixed tag lets initViews find the fragment after recreation;
            // commitAllowingStateLoss lets a late response commit even after the state was saved.
            ft.replace(R.id.material_list, albumFragment, "fragment_tag_artist_album_detail");
            ft.commitAllowingStateLoss();
        }
    }

    private void showNetworkError() {
        // Nothing in this class hides the error view again once it is shown.
        View unNet = findViewById(R.id.unnetwork);
        unNet.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the album id under artist_album_id, the key initData reads back, so the two must stay
     * in sync.
     */
    public static void start(Activity originActivity,
                             long materialAlbumId, long subModuleId,
                             boolean fromMelteNor) {
        Intent intent = new Intent(originActivity, ActivityArtistAlbumDetail.class);
        intent.putExtra("category_id", subModuleId);
        intent.putExtra("is_from_material_center", fromMelteNor);
        intent.putExtra("artist_album_id", materialAlbumId);
        originActivity.startActivity(intent);
    }

    @ExportedMethod
    public static void startActivityArtistAlbumDetailForResult(Fragment fragment,
                                                               long materialAlbumId,
                                                               long subModuleId,
                                                               boolean fromMelteNor,
                                                               int requestCode) {
        // Same extras as start, but launched through the fragment, so the result is delivered to
        // that fragment's onActivityResult.
        Intent intent = new Intent(fragment.getContext(), ActivityArtistAlbumDetail.class);
        intent.putExtra("category_id", subModuleId);
        intent.putExtra("is_from_material_center", fromMelteNor);
        intent.putExtra("artist_album_id", materialAlbumId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    public void switchToolbarMode(boolean createMode) {
        // Returns quietly if it is called before initViews has bound the views.
        if (downloadButton == null || rightNaviButton == null || titleView == null) {
            return;
        }
        // Create mode swaps the share button for the download button and shows the album name once
        // loaded; leaving it restores the share button and the default title.
        if (createMode) {
            rightNaviButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);

            if (subCategory != null) {
                titleView.setText(subCategory.getName());
            }
        } else {
            downloadButton.setVisibility(View.GONE);
            rightNaviButton.setVisibility(View.VISIBLE);
            titleView.setText(R.string.meitu_material_center__artist_album);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share helper sees the result first. A NullPointerException from it is logged and
        // ignored, so the request-code check below still runs.
        try {
            ShareHelper.onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            Logger.debug("SSO,Error.....");
        }
        // Only the low 16 bits are compared, so a code with extra high bits still matches 237. On
        // RESULT_OK the data is passed to this screen's caller and the screen closes.
        if ((requestCode & 0xFFFF) == 237) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Taps that the guard reports as too rapid are dropped before any action runs.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        //点击返回
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_toolbar_right_navi) {
            showShareDialog();
        } else if (id == R.id.album_download_btn) {
            if (albumFragment != null) {
                albumFragment.handleMaterialClick(-1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles an SSO share result in the launch intent before the layout is built; onNewIntent
        // does the same for later intents.
        ShareHelper.onWeiboSsoResult(this, getIntent());
        // 清空缓存
        shareBeans.clear();
        setContentView(R.layout.meitu_material_center__artist_album_detail_ac);
        // Must precede initData, because the load callbacks use the fragment and the download
        // button set up here.
        initViews(savedInstanceState);
        // 初始化网络数据
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁弹窗
        dismissLoading();

        if (loadCallback != null) {
            loadCallback.cancelRequest();
        }
        // The share dialog's static cleanup and the shared list both run on the way out.
        AlbumShareDialog.clearSharedFiles();
        shareBeans.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareHelper.onWeiboSsoResult(this, intent);
    }

    /**
     * 设置下载按钮状态
     */
    public void updateDownloadStatus(int status) {
        // 0 resets to the downloadable state, with the unlock flag applied when the album is
        // loaded; 1 and 2 match showAlbum. Unlike showAlbum, any other value leaves the button
        // untouched.
        if (downloadButton != null) {
            switch (status) {
                case 0:
                    if (subCategory != null) {
                        downloadButton.setUnlockStatus(subCategory.isUnloadStatus());
                    }
                    downloadButton.showDownloadState();
                    break;
                case 1:
                    downloadButton.showDownloadedState();
                    break;
                case 2:
                    downloadButton.showDownloadingState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posted on AppEventBus when the server rejects the album load; it carries only the album id.
     */
    public static class AlbumRefreshEvent {
        private long albumId;

        public AlbumRefreshEvent(long albumId) {
            this.albumId = albumId;
        }

        public long getAlbumId() {
            return albumId;
        }
    }
}
