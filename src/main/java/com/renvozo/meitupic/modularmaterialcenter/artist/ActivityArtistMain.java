/*
 * Shows one artist's main page. onCreate binds a toolbar that has only a back button, then
 * initData reads the artist id from the intent and loads a UserDetailEntity behind a waiting
 * dialog. On success the entity goes to ArtistMainFragment, which is then placed in the
 * material_list container; a data failure reveals the network error view, and a server error
 * toasts its message and finishes. The static starters substitute a default artist when given 0,
 * and onDestroy dismisses the dialog and cancels the pending request.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.UserDetailEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

import app.material.MaterialLoader;
import clickutil.RapidActionGuard;
import toast.ToastUtil;

public class ActivityArtistMain extends AbsWebviewH5Activity implements View.OnClickListener {

    /**
     * -1 means no artist; with a missing extra nothing is loaded and the screen stays empty.
     */
    private long userId = -1;

    /**
     * Null when no artist id was supplied, since initData then never creates a loader; otherwise
     * it is kept so onDestroy can cancel the request.
     */
    private MaterialLoader loadCallback;
    private WaitingDialog loadingDialog;
    private ArtistMainFragment mainFragment;

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void initViews(Bundle savedInstanceState) {
        // The right-side slot is hidden; this screen has no share action.
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(R.string.sticker_words);

        // Reuses the fragment that the fragment manager restored under this tag after recreation,
        // so showMainFragment replaces it instead of stacking a second copy; the tag must match
        // showMainFragment.
        if (savedInstanceState != null) {
            mainFragment = (ArtistMainFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_artist_main");
        }
        if (mainFragment == null) {
            mainFragment = new ArtistMainFragment();
        }
    }

    private void initData() {
        Intent ta = getIntent();
        if (ta != null) {
            userId = ta.getLongExtra("artist_user_id", -1);
            if (userId != -1) {
                // 立即显示loading进度条
                showLoading();
                (loadCallback = new MaterialLoader<UserDetailEntity>() {
                    private void handleLoaded(UserDetailEntity albumEntity) {
                        dismissLoading();
                        showMainFragment(albumEntity);
                    }

                    private void handleFailed() {
                        // Unlike the server-error path, a data failure keeps the screen open and
                        // shows the error view.
                        dismissLoading();
                        showNetworkError();
                    }

                    private void handleServerError(String errorMessage) {
                        dismissLoading();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastUtil.showShortToast(errorMessage);
                        }
                        // Server errors close the screen; a null or empty message gives no toast.
                        finish();
                    }

                    @Override
                    protected void onDataFailed(int statusCode) {
                        // Every callback goes through securelyRunOnUiThread before it touches the
                        // dialog or any views.
                        securelyRunOnUiThread(this::handleFailed);
                    }

                    @Override
                    protected void onServerError(long statusCode, String errorMessage) {
                        super.onServerError(statusCode, errorMessage);
                        securelyRunOnUiThread(() -> handleServerError(errorMessage));
                    }

                    @Override
                    protected void onDataLoaded(@NonNull UserDetailEntity data) {
                        securelyRunOnUiThread(() -> handleLoaded(data));
                    }
                }).loadWithId(userId);
            }
        }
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

    private void showMainFragment(UserDetailEntity info) {
        // 设置艺术家数据
        mainFragment.setAlbumInfo(info);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fixed tag lets initViews recover the fragment; commitAllowingStateLoss lets a late
        // response commit after the state was saved.
        ft.replace(R.id.material_list, mainFragment, "fragment_tag_artist_main");
        ft.commitAllowingStateLoss();
    }

    private void showNetworkError() {
        // Nothing in this class hides the view again.
        View unNet = findViewById(R.id.unnetwork);
        unNet.setVisibility(View.VISIBLE);
    }

    /**
     * Example: start(a, 0, 5, false) sends artist_user_id 666 and category_id 1012, while start(a,
     * 42, 5, false) sends 42 and 5 unchanged. The id key must match the one initData reads.
     */
    public static void start(Activity originActivity,
                             long userId, long subModuleId,
                             boolean fromMelteNor) {
        // Callers that name no artist (0) open the built-in artist 666 in the sticker category.
        if (userId == 0) {
            userId = 666;
            subModuleId = 1012;
        }
        Intent intent = new Intent(originActivity, ActivityArtistMain.class);
        intent.putExtra("artist_user_id", userId);
        intent.putExtra("category_id", subModuleId);
        intent.putExtra("is_from_material_center", fromMelteNor);
        originActivity.startActivity(intent);
    }

    @ExportedMethod
    public static void startActivityArtistMainForResult(Fragment fragment,
                                                        long userId,
                                                        long subModuleId,
                                                        boolean fromMelteNor,
                                                        int requestCode) {
        // Callers that name no artist (0) open the built-in artist 666 in the sticker category.
        if (userId == 0) {
            userId = 666;
            subModuleId = 1012;
        }
        Intent intent = new Intent(fragment.getContext(), ActivityArtistMain.class);
        intent.putExtra("artist_user_id", userId);
        intent.putExtra("category_id", subModuleId);
        intent.putExtra("is_from_material_center", fromMelteNor);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compares only the low 16 bits, so a code with high bits set still matches 237. An OK
        // result is passed through to this screen's caller and the screen closes.
        if ((requestCode & 0xFFFF) == 237) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before the back action.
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
        setContentView(R.layout.meitu_material_center__artist_material_main);
        // Must run before initData, whose callbacks use the fragment created here.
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
    }
}
