/*
 * An abstract web activity base that shows operation ad dialogs and keeps the latest one in
 * operateAdDialog. It forwards activity results, back presses, pause, resume and destroy to that
 * dialog. Ads chosen by position go through a chain of overloads that fill in defaults and end in
 * showAdDialogForPosition. That method checks the network, fetches the next ad for the position,
 * and builds a dialog only when the ad has a positive id and a non-empty URL. Every dialog is
 * built through createAdDialog, which subclasses may override.
 */
package com.renvozo.meitupic.framework.web;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.pushagent.helper.OperateAdHelper;
import com.renvozo.meitupic.framework.pushagent.widget.OperateAdDialog;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.OperateAd;

import utils.NetworkUtils;

public abstract class AbsOperateWebviewActivity extends AbsWebviewH5Activity {
    /**
     * Holds the most recently built dialog. Each show call that builds one replaces it, so
     * lifecycle forwarding reaches only the latest dialog.
     */
    protected OperateAdDialog operateAdDialog;

    /**
     * Factory used by every show method, so overriding it changes the dialog type for all of them.
     */
    protected OperateAdDialog createAdDialog(OperateAdDialog.OperateAdParams params){
        return new OperateAdDialog(this, params);
    }

    public Dialog showOperateDialog(final OperateAdDialog.OnDownloadApkListener listener,
            final DialogInterface.OnDismissListener dismissListener,
            final OperateAdDialog.OperateAdParams params) {
        // Shows a dialog from caller-built params; a null listener is simply not set.
        operateAdDialog = createAdDialog(params);
        if (listener != null) {
            operateAdDialog.setDownloadApkListener(listener);
        }
        if (dismissListener != null) {
            operateAdDialog.setOnDismissListener(dismissListener);
        }
        operateAdDialog.show();
        return operateAdDialog;
    }

    /**
     * 展示运营活动弹框
     */
    public Dialog showOperateDialogForUrl(final String url, final OperateAdDialog.OnDownloadApkListener listener,
            final DialogInterface.OnDismissListener dismissListener, boolean updatable) {
        OperateAdDialog.OperateAdParams operateAdParams = new OperateAdDialog.OperateAdParams();
        // A URL-only dialog has no ad behind it, so eventId is -1, and neither an image URL nor a
        // jump URL is filled in.
        operateAdParams.eventId = -1;
        operateAdParams.webUrl = url;
        operateAdParams.updatable = updatable;

        operateAdDialog = createAdDialog(operateAdParams);

        if (listener != null) {
            operateAdDialog.setDownloadApkListener(listener);
        }
        if (dismissListener != null) {
            operateAdDialog.setOnDismissListener(dismissListener);
        }
        operateAdDialog.show();
        return operateAdDialog;
    }

    /**
     * 根据typeId展示对应位置的运营弹窗
     *
     * @param typeId 运营弹窗所在位置的id类型
     */
    @Nullable
    public Dialog showAdDialogById(long typeId) {
        // Same as showAdDialogByIdWithListener with no dismiss listener. The chain ends in
        // showAdDialogForPosition: not forced, no embedded web view, no close listener.
        return showAdDialogByIdWithListener(typeId, null);
    }

    @Nullable
    public Dialog showAdDialogByIdWithListener(final long typeId,
            final DialogInterface.OnDismissListener listener) {
        return showAdDialogByIdWithCallback(typeId, listener, null);
    }

    public Dialog showAdDialogByIdWithCallback(final long typeId,
            final DialogInterface.OnDismissListener listener,
            final OperateAdDialog.OnAdClickListener clickListener) {
        return showAdDialogByIdForced(typeId, false, listener, clickListener);
    }

    public Dialog showAdDialogByIdForced(final long typeId, boolean asForced,
            final DialogInterface.OnDismissListener listener,
            final OperateAdDialog.OnAdClickListener clickListener) {
        return showAdDialogForPosition(typeId, asForced, false, listener, clickListener, null);
    }

    public Dialog showAdDialogForPosition(final long typeId, boolean asForced, boolean embedWebView,
                                              final DialogInterface.OnDismissListener listener,
                                              final OperateAdDialog.OnAdClickListener clickListener,
                                              final OperateAdDialog.OnCloseListener2 closeListener) {
        // Returns null when offline, when typeId is not one of the seven handled positions, or
        // when the fetched ad is missing, has an id of 0 or less, or has an empty url. Example:
        // typeId 12 asks OperateAdHelper for the next ad of position 2, and an ad with id 5 and a
        // non-empty url yields a dialog that uses that url as its image.
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())){
            //不存在网络时，不展示输出。
            return null;
        }
        //以下拉取为从指定位置上取数据
        OperateAd operateAd = null;
        // Each handled typeId maps to one position from 1 to 7; any other typeId leaves operateAd
        // null.
        if (typeId == 11L) {
            operateAd = OperateAdHelper.getNextOperateAd(1);
        } else if (typeId == 12L) {
            operateAd = OperateAdHelper.getNextOperateAd(2);
        } else if (typeId == 28672L) {
            operateAd = OperateAdHelper.getNextOperateAd(3);
        } else if (typeId == 32768L) {
            operateAd = OperateAdHelper.getNextOperateAd(4);
        } else if (typeId == 16384L) {
            operateAd = OperateAdHelper.getNextOperateAd(5);
        } else if (typeId == 36864L) {
            operateAd = OperateAdHelper.getNextOperateAd(6);
        } else if (typeId == 16385L) {
            operateAd = OperateAdHelper.getNextOperateAd(7);
            // Only position 7 logs the fetched ad.
            if (operateAd != null) {
                PugLog.recordLevel1("AbsOperateWebview", "showScheduledDialogIfNeed: operateAd = " + operateAd.toString());
            }
        }
        // These defaults make a missing ad fail the check below, since id stays 0.
        int id = 0;
        String webUrl = null;
        String jumpUrl = null;
        if (operateAd != null) {
            id = operateAd.id;
            webUrl = operateAd.url;
            jumpUrl = operateAd.scheme;
        }

        if (id > 0 && !TextUtils.isEmpty(webUrl)) {

            OperateAdDialog.OperateAdParams params = new OperateAdDialog.OperateAdParams();
            params.eventId = id;
            params.imageUrl = webUrl;
            params.jumpUrl = jumpUrl;
            params.embedWebView = embedWebView;
            params.typeId = typeId;
            // subType carries the ad's dayNum, and typeId is passed through as given.
            params.subType = operateAd.dayNum;

            operateAdDialog = createAdDialog(params);

            // 强制模式时先设为不可获取焦点，避免弹窗显示时改变系统栏状态
            if (asForced && operateAdDialog.getWindow() != null) {
                operateAdDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            if (listener != null) {
                operateAdDialog.setOnDismissListener(listener);
            }

            if (clickListener != null) {
                operateAdDialog.setClickListener(clickListener);
            }
            if (closeListener != null) {
                operateAdDialog.setCloseListener(closeListener);
            }
            operateAdDialog.show();

            if (asForced) {
                // 强制模式时，使OperateAdDialog的全屏样式和当前的状态栏一致
                operateAdDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                // The not-focusable flag is cleared only after show and after the activity's
                // system UI visibility has been copied, so the dialog takes focus once its window
                // already matches the activity's bars.
                operateAdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            return operateAdDialog;
        }
        return null;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The activity's own handling runs before the dialog sees the result.
        super.onActivityResult(requestCode, resultCode, data);
        // forward to operate ad dialog
        if (operateAdDialog != null) {
            operateAdDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog consumes the back press when goBackOrCancel returns true; otherwise the
        // activity handles it normally.
        if (operateAdDialog != null && operateAdDialog.goBackOrCancel()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The dialog is torn down before the activity's own onDestroy runs.
        if (operateAdDialog != null) {
            operateAdDialog.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is paused after the activity's own onPause, and on resume it is also called
        // after the activity's callback.
        if (operateAdDialog != null) {
            operateAdDialog.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (operateAdDialog != null) {
            operateAdDialog.onResume();
        }
    }
}
