/*
 * Shows a paged list of artist sticker materials. onCreate sets up ArtistMelteNorFragment with
 * this activity as its load-more listener, then initData loads the first BannerModuleEntity page
 * behind a waiting dialog. Each loaded page replaces centerBean and is pushed into the fragment,
 * which is added to the container once; onLoadMore asks the same loader for the page after
 * centerBean's cursor. A failure before any page shows the network error view, while a later
 * failure keeps the list and shows a toast. The static helpers open the artist main screen or a
 * local web page.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.BannerModuleEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

import java.io.File;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.material.MaterialLoader;
import clickutil.RapidActionGuard;
import toast.ToastUtil;

public class ActivityArtistMelteNor extends AbsWebviewH5Activity implements View.OnClickListener, ArtistMelteNorFragment.OnLoadMoreListener {
    private MaterialLoader centerLoader;
    private WaitingDialog loadingDialog;
    //素材中心Fragment
    private ArtistMelteNorFragment materialListFragment;
    /**
     * Latest loaded page, null until the first success. It decides how failures are shown and
     * whether load-more is allowed.
     */
    private BannerModuleEntity centerBean;

    private void initData() {
        showLoading();
        // One loader serves the first page and every later one, so the callbacks tell them apart
        // by whether centerBean is set.
        centerLoader = new MaterialLoader<BannerModuleEntity>() {
            private void handleCenterData(BannerModuleEntity newCenterBean) {
                dismissLoading();
                showCenterData(newCenterBean);
            }

            private void handleFailure() {
                dismissLoading();
                // With no page yet, the error view appears. Otherwise a load-more failed: the list
                // gets updateUi(true) and a network toast, and the pages already shown stay.
                if (centerBean == null) {
                    showNetworkError();
                } else {
                    materialListFragment.updateUi(true);
                    ToastUtil.showResToast(R.string.feedback_error_network);
                }
            }

            @Override
            protected void onDataFailed(int statusCode) {
                securelyRunOnUiThread(this::handleFailure);
            }

            @Override
            protected void onDataLoaded(@NonNull BannerModuleEntity data) {
                // Runs before the UI hand-off; only the first successful page clears the sticker
                // submodule's new flag.
                if (centerBean == null) {
                    MaterialDataControl.setSubModuleNew(SubModule.STICKER.getSubModuleId(), false);
                }
                securelyRunOnUiThread(() -> handleCenterData(data));
            }
        };

        // load fetches the first page; later pages go through loadWithParams in onLoadMore.
        centerLoader.load();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void initViews(Bundle savedInstanceState) {
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(R.string.meitu_material_center__artist_more_sticker);
        // 创建素材中心Fragment
        if (savedInstanceState != null) {
            // Reuses the fragment restored under this tag after recreation; the tag must match the
            // one in showCenterData.
            materialListFragment = (ArtistMelteNorFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_artist_material_list");
        }
        if (materialListFragment == null) {
            materialListFragment = new ArtistMelteNorFragment();
        }
        // Set on restored and new fragments alike, so load-more requests reach this instance.
        materialListFragment.setListener(this);
    }

    /**
     * Static, so the method reference in onDestroy holds no reference to the activity.
     */
    private static void resetStickerModule() {
        MaterialDataControl.setSubModuleNew(SubModule.STICKER.getSubModuleId(), false);
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(dialog -> {
            });
            // Back on the dialog closes the whole screen.
            loadingDialog.setOnKeyListener(this::onLoadingKeyDown);
        }
        loadingDialog.show();
    }

    /**
     * Back cancels the dialog and finishes; an exception from cancel is printed and finish still
     * runs. Returning false leaves the key unconsumed.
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

    // 显示素材中心内容
    private void showCenterData(BannerModuleEntity info) {
        if (info == null) {
            showNetworkError();
        } else {
            // Each page replaces the previous centerBean, so the next onLoadMore uses the newest
            // cursor.
            centerBean = info;
            // 设置素材列表数据
            materialListFragment.setSubModule(info);

            // 未添加时添加素材中心Fragment
            if (!materialListFragment.isAdded()) {
                // Only the first page runs this transaction; later pages just call setSubModule.
                // commitAllowingStateLoss lets a late response commit after the state was saved.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.material_list, materialListFragment, "fragment_tag_artist_material_list");
                ft.commitAllowingStateLoss();
            }
        }
    }

    private void showNetworkError() {
        View unNet = findViewById(R.id.unnetwork);
        unNet.setVisibility(View.VISIBLE);
    }

    /**
     * Opens ActivityArtistMain with user id 0, so its start applies the default artist; returns
     * true in every case.
     */
    public static boolean openArtistMain(Activity activity, Intent ta, boolean isFromMelteNor) {
        if (activity != null) {
            ActivityArtistMain.start(activity, 0, 0, true);
        }
        return true;
    }

    @ExportedMethod
    public static boolean startActivityArtistMelteNorForResult(Fragment fragment, Intent intent, boolean isFromMelteNor, int requestCode) {
        intent.setClass(fragment.getContext(), WebviewH5Activity.class);
        intent.putExtra("is_from_material_center", isFromMelteNor);
        intent.putExtra("tag_key_need_storage_permission", true);
        intent.putExtra("tag_key_should_show_top_menu", false);
        intent.putExtra("EXTRA_LOCAL_MODULAR", "CreatorSticker");
        intent.putExtra("SHOW_STATUS_BAR", true);
        intent.putExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH", "webH5" + File.separator + "CreatorSticker" + File.separator + "CreatorSticker.zip");
        intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", "index.html");
        fragment.startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onLoadMore() {
        if (centerLoader != null && centerBean != null) {
            centerLoader.loadWithParams(centerBean, centerBean.getNextCursor());
        }
    }

    public ArtistMelteNorFragment getMaterialListFragment() {
        return materialListFragment;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compares the low 16 bits only, so a code with high bits still matches 237. An OK result
        // is passed through to the caller and the screen closes.
        if ((requestCode & 0xFFFF) == 237) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        //点击返回
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views and initData starts the load.
        setContentView(R.layout.meitu_material_center__artist_material_main);
        // 初始化控件
        initViews(savedInstanceState);
        // 初始化网络数据
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissLoading();
        // initData always creates the loader during onCreate, so it is set here.
        centerLoader.cancelRequest();

        // Clears the sticker submodule's new flag once more on a background executor as the screen
        // goes away.
        BackgroundExecutor.execute(ActivityArtistMelteNor::resetStickerModule);
    }
}
