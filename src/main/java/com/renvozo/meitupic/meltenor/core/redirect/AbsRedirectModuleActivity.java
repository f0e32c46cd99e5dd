/*
 * Holds a material redirect request (category, subcategory, type and material ids) for a page and
 * hands it to a selection callback once the page binds a matching sub-module. onCreate reads the
 * request from the launching Intent, and a returned result Intent can replace it later.
 * bindSubModule calls redirectOrFinish, which either applies the ids directly or registers with
 * the RedirectMaterialControl singleton and waits for state updates. handleMaterialState turns
 * those updates into a waiting dialog, a 30-second timeout, toasts and finally applyMaterials.
 * applyMaterials clears the request only when the callback accepts it, and the static
 * startRedirect launches another module and primes the singleton.
 */
package com.renvozo.meitupic.meltenor.core.redirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.pug.core.PugLog;

import java.util.Timer;
import java.util.TimerTask;

import am.MaterialSelectionCallback;
import am.StickerEditListener;
import toast.ToastUtil;
import app.material.CutoutGroupFilter;
import app.bridge.ModuleBridge;
import app.router.model.RedirectInfo;
import utils.NetworkUtils;

/**
 * Implements MaterialSelectionCallback itself so applyMaterials can fall back to this class's
 * canHandleMaterials when no redirectListener is set.
 */
public abstract class AbsRedirectModuleActivity extends PermissionCompatActivity implements MaterialSelectionCallback {

    /**
     * 跳转到的素材分类id
     */
    public long categoryId = 0L;
    /**
     * 跳转到的类型id
     */
    public int typeId = -1;
    /**
     * 跳转到的子分类id
     */
    public long subCategoryId;
    /**
     * Null means no specific materials. An empty array counts as none in matchesModules and
     * bindSubModule, but still makes readIntentExtras and shouldRedirectProcess report a redirect.
     */
    public long[] materialIds = null;
    /**
     * When true, redirectOrFinish waits for RedirectMaterialControl updates instead of applying
     * the ids at once, and onDestroy detaches from the controller.
     */
    protected boolean needValidation = false;
    /**
     * 来源素材分类id，启动其他页面时随Intent传递
     */
    private long[] fromCategoryIds;
    /**
     * Created together with the waiting dialog and cancelled in onDestroy only when validation was
     * requested or started.
     */
    private Timer timer = null;
    /**
     * Last ids passed to applyMaterials, possibly null.
     */
    private long[] redirectedMaterialIds;
    private AlertDialog waitingDialog;
    /**
     * When set, its canHandleMaterials decides whether a request is consumed; otherwise this
     * activity's own is asked.
     */
    private MaterialSelectionCallback redirectListener;
    /**
     * Lets onDestroy detach the listener even if a later readIntentExtras call has overwritten
     * needValidation with false.
     */
    private boolean validationStarted = false;
    /**
     * Once true, bindSubModule only swaps the listener and never redirects again.
     */
    boolean redirected = false;

    /**
     * Marks redirected only if there was something to consume: a category, a positive subcategory,
     * or, with neither, a non-empty id array. For example, categoryId 0, subCategoryId 0 and
     * materialIds {} leave it false. typeId is kept while the other fields are cleared.
     */
    private synchronized void resetRedirectState() {
        if (categoryId == 0L && subCategoryId <= 0L) {
            if (materialIds != null && materialIds.length > 0) {
                redirected = true;
            }
        } else {
            redirected = true;
        }
        categoryId = 0L;
        subCategoryId = 0L;
        materialIds = null;
        RedirectMaterialControl.getInstance().setListener(null);
    }

    /**
     * Overwrites every request field, using defaults for absent extras, so an Intent without
     * extras wipes the current request. A subCategoryId alone returns false.
     */
    private boolean readIntentExtras(Intent intent) {
        categoryId = intent.getLongExtra("extra_function_on_category_id", 0L);
        typeId = intent.getIntExtra("extra_function_on_type_id", -1);
        subCategoryId = intent.getLongExtra("extra_function_sub_category_id", 0L);
        materialIds = intent.getLongArrayExtra("extra_function_material_ids");
        needValidation = intent.getBooleanExtra("extra_function_need_validation", false);
        return categoryId != 0L || materialIds != null;
    }


    /**
     * Shared by all instances of every subclass.
     */
    private static long lastClickTime = 0L;

    /**
     * 判断是属于重复的点击
     *
     * @return true 为重复点击，false 为正常点击
     */
    @SuppressWarnings("WeakerAccess")
    public static synchronized boolean isWithinClickInterval(long interval) {
        // Compares against the previous call, then always stamps the current time, so a rejected
        // call also restarts the interval. With interval 500 and calls at 0, 300 and 700 ms, the
        // results are false, true, true.
        boolean within = System.currentTimeMillis() - lastClickTime < interval;
        lastClickTime = System.currentTimeMillis();
        return within;
    }

    /**
     * Cancelling the waiting dialog, whether by the user or by the timeout task, resets the shared
     * controller state.
     */
    private static void cancelRedirectWaiting(DialogInterface dialog) {
        RedirectMaterialControl.getInstance().reset();
    }

    /**
     * Runs on the UI thread through postMaterialState. PREPARE and DOWNLOADING keep the dialog up,
     * while FINISHED, NONE and FAILED end the wait by calling applyMaterials.
     */
    private void handleMaterialState(RedirectMaterialControl.RedirectMaterialState state, long[] ids) {
        // Drops the update when getSecureContextForUI() yields null.
        if(getSecureContextForUI()==null) return;
        if (state == null) return;
        switch (state) {
            case FINISHED: {
                PugLog.recordLevel1("MelteNor", "开始选中指定素材");
                applyMaterials(ids);
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
            break;
            case DOWNLOADING:
            case PREPARE: {
                // The dialog and timer are created only on the first waiting update; later updates
                // just retitle the same dialog, so at most one timeout is scheduled.
                if (waitingDialog == null) {
                    PugLog.recordLevel1("MelteNor", "素材还未准备好，弹窗");
                    waitingDialog = new RedirectWaitingDialog(this);
                    waitingDialog.setOnCancelListener(dialog -> cancelRedirectWaiting(dialog));
                    //超时检测，如果30秒后弹窗仍在显示，告知用户下载失败
                    timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the check is posted to
                            // the UI thread before it touches the dialog.
                            securelyRunOnUiThread(()->checkDownloadFailed());
                        }

                        private void checkDownloadFailed() {
                            if(getSecureContextForUI()==null) return;
                            // If FINISHED or FAILED already dismissed the dialog, the timeout does
                            // nothing; cancel() here also fires cancelRedirectWaiting.
                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                PugLog.recordLevel1("MelteNor", "素材处理中发现下载失败");
                                ToastUtil.showResToast(R.string.material_download_failed);
                                waitingDialog.cancel();
                            }
                        }
                    };
                    timer.schedule(timerTask, 30000);
                }

                if (state == RedirectMaterialControl.RedirectMaterialState.PREPARE) {
                    waitingDialog.setTitle(R.string.material_processed);
                    PugLog.recordLevel1("MelteNor", "素材还未准备好，准备中...");
                } else {
                    waitingDialog.setTitle(R.string.material_downloading);
                    PugLog.recordLevel1("MelteNor", "素材还未准备好，下载中...");
                }

                // For ids the filter rejects, the dialog is only retitled and never shown, so the
                // timeout check later finds it hidden.
                if (CutoutGroupFilter.isNotCutoutGroup(ids)) {
                    waitingDialog.show();
                }
            }
            break;
            case NONE:
            case FAILED: {
                // Null tells the callback there are no materials, so a category or subcategory
                // redirect can still be consumed.
                applyMaterials(null);
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }

                if (state == RedirectMaterialControl.RedirectMaterialState.FAILED) {
                    RedirectMaterialControl.getInstance().reset();
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        //如果没网络、失败时弹Toast提示无网络
                        PugLog.recordLevel1("MelteNor", "素材处理中发现无网络");
                        ToastUtil.showResToast(R.string.material_center_feedback_error_network);
                    } else {
                        //有网络但下载失败时弹Toast提示"下载失败"
                        PugLog.recordLevel1("MelteNor", "素材处理中发现下载失败");
                        ToastUtil.showResToast(R.string.material_download_failed);
                    }
                }
            }
            break;
            default:
                break;
        }
    }


    private void applyMaterialIds() {
        applyMaterials(materialIds);
    }

    /**
     * Only pages implementing StickerEditListener hear about the category; zero means no category.
     */
    private void notifyCategoryChanged() {
        if (categoryId != 0L) {
            if (this instanceof StickerEditListener) {
                ((StickerEditListener) this).onRedirectCategory(categoryId);
            }
        }
    }

    public long[] getRedirectedMaterialIds() {
        return redirectedMaterialIds;
    }

    public boolean matchesModule(SubModule subModule) {
        return matchesModules(subModule, null);
    }

    /**
     * A null subModule matches whenever ids are non-empty. Otherwise categoryId must equal a
     * category in subModule or in moreSubModules, and even then a null or empty id array gives
     * false.
     */
    public boolean matchesModules(SubModule subModule, SubModule[] moreSubModules) {
        if (subModule == null) return materialIds != null && materialIds.length > 0;

        for (Category subCategory : subModule.getSubCategoryTypes()) {
            if (categoryId == subCategory.getCategoryId()) {
                return materialIds != null && materialIds.length > 0;
            }
        }

        if (moreSubModules != null) {
            for (SubModule more : moreSubModules) {
                for (Category subCategory : more.getSubCategoryTypes()) {
                    if (categoryId == subCategory.getCategoryId()) {
                        return materialIds != null && materialIds.length > 0;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike shouldRedirectProcess, a typeId or subCategoryId alone counts here.
     */
    protected boolean hasRedirectParams() {
        return materialIds != null
                || typeId != -1
                || categoryId != 0L
                || subCategoryId != 0L;
    }

    /**
     * The parameter, not the field, chooses the path, and validation also needs a non-empty id
     * array. runOnUiThread runs applyMaterialIds at once on the UI thread and posts it from other
     * threads.
     */
    protected void redirectOrFinish(boolean needValidation) {
        if (needValidation && materialIds != null && materialIds.length > 0) {
            validationStarted = true;
            // The listener stays registered until resetRedirectState, onDestroy or a later
            // setListener replaces it.
            RedirectMaterialControl.getInstance().setListener(this::postMaterialState);
        } else {
            runOnUiThread(this::applyMaterialIds);
        }
    }

    /**
     * The controller may report from any thread, so handling is moved to the UI thread.
     */
    private synchronized void postMaterialState(RedirectMaterialControl.RedirectMaterialState state, long[] ids) {
        securelyRunOnUiThread(() -> handleMaterialState(state, ids));
    }


    /**
     * Refuses every request, so without a redirectListener or an override the request stays set
     * and redirected stays false.
     */
    @Override
    public boolean canHandleMaterials(long subCategoryId, long[] materialIds) {
        return false;
    }

    /**
     * Records the ids, notifies StickerEditListener pages and logs the kind of redirect. It then
     * asks redirectListener, or this activity, whether it can handle subCategoryId and ids; only a
     * true answer clears the request.
     */
    public void applyMaterials(long[] ids) {
        redirectedMaterialIds = ids;
        notifyCategoryChanged();
        if (ids != null) {
            PugLog.recordLevel1("MelteNor", "重定向包含的素材个数:" + ids.length);
        } else if (subCategoryId > 0) {
            PugLog.recordLevel1("MelteNor", "重定向到具体子分类:" + subCategoryId);
        } else {
            PugLog.recordLevel1("MelteNor", "没有重定向");
        }

        if (redirectListener != null) {
            if (redirectListener.canHandleMaterials(subCategoryId, ids)) {
                resetRedirectState();
            }
        } else {
            if (canHandleMaterials(subCategoryId, ids)) {
                resetRedirectState();
            }
        }
    }

    /**
     * The category is announced only when the Intent carried a category or an id array.
     */
    public void readIntentAndNotify() {
        Intent intent = getIntent();
        if (readIntentExtras(intent)) {
            notifyCategoryChanged();
        }
    }

    public void setRedirectListener(MaterialSelectionCallback redirectListener) {
        this.redirectListener = redirectListener;
    }

    /**
     * A subCategoryId or typeId alone does not count.
     */
    public boolean shouldRedirectProcess() {
        boolean b = categoryId != 0L || materialIds != null;
        PugLog.recordLevel1("MaterialRedirect", "shouldDoRedirectProcess: " + b);
        return b;
    }

    /**
     * dynamicDownload stays true unless the target category is among fromCategoryIds. For example,
     * {5, 9} with target 9 gives false, and a null array gives true.
     */
    public void redirectIfAllowed(@NonNull RedirectInfo redirectInfo) {
        //检测是否跳转到动态素材下载类型中
        boolean dynamicDownload = true;
        if (fromCategoryIds != null) {
            for (long id : fromCategoryIds) {
                if (id == redirectInfo.categoryId) {
                    dynamicDownload = false;
                    break;
                }
            }
        }
        startRedirect(this, redirectInfo, dynamicDownload);
    }

    /**
     * With ids, the RedirectInfo goes to the singleton after launching so the target page can
     * validate against it; without ids, the singleton is reset instead.
     */
    public static void startRedirect(Activity activity, @NonNull RedirectInfo redirectInfo, boolean dynamicDownload) {
        if (redirectInfo.materialIds != null && redirectInfo.materialIds.length > 0) {
            PugLog.recordLevel1("MelteNor", "此次跳转带素材，包含" + redirectInfo.materialIds.length + "个素材");
        } else {
            PugLog.recordLevel1("MelteNor", "此次跳转不带素材");
        }

        PugLog.recordLevel1("MelteNor", "开始跳转");
        ModuleBridge.applyMaterial(activity,
                null,
                redirectInfo.protocol,
                redirectInfo.modularId,
                redirectInfo.subModuleId,
                redirectInfo.categoryId,
                redirectInfo.statusCode,
                redirectInfo.subCategoryId,
                redirectInfo.materialIds,
                true,
                dynamicDownload,
                true);

        if (redirectInfo.materialIds != null && redirectInfo.materialIds.length > 0) {
            RedirectMaterialControl.getInstance().redirect(redirectInfo);
        } else {
            RedirectMaterialControl.getInstance().reset();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a direct result with this code, success relays the data to this activity's caller
        // and closes; any other result is ignored.
        if (requestCode == 237) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
            return;
        }
        // 取低 16 位, 获得父 fragment 发送过来的 requestCode
        int parentFragmentRequestCode = requestCode & 0x0000ffff;
        // Only a fragment-issued 237 continues; for example, 0x100ED masks to 0xED, which is 237.
        if (parentFragmentRequestCode != 237) {
            return;
        }
        if (data != null && resultCode == RESULT_OK) {
            // On success the returned request replaces the current one and is processed at once,
            // without waiting for bindSubModule.
            if (readIntentExtras(data)) {
                redirectOrFinish(needValidation);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentAndNotify();
        Intent intent = getIntent();
        this.fromCategoryIds = intent.getLongArrayExtra("EXTRA_FROM_CATEGORIES");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching keeps the controller from holding postMaterialState for a destroyed activity.
        if (needValidation || validationStarted) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            RedirectMaterialControl.getInstance().setListener(null);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Passes the origin categories on, so the launched page computes dynamicDownload the same
        // way in redirectIfAllowed.
        if (fromCategoryIds != null) {
            intent.putExtra("EXTRA_FROM_CATEGORIES", fromCategoryIds);
        }
        // A launch failure such as ActivityNotFoundException is printed and not rethrown.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a nonzero categoryId and a non-null subModule lacking that category, returns without
     * even storing the callback. A null subModule skips this check.
     */
    public void bindSubModule(SubModule subModule, MaterialSelectionCallback callback) {
        if (categoryId != 0) {
            if (subModule != null) {
                boolean found = false;
                for (Category subCategory : subModule.getSubCategoryTypes()) {
                    if (categoryId == subCategory.getCategoryId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) return;
            }
        }
        this.redirectListener = callback;
        if (redirected) return;

        // has category id , or has material ids , or has subcategory to choose

        if (categoryId != 0 || (subCategoryId > 0) || (materialIds != null && materialIds.length > 0)) {
            redirectOrFinish(needValidation);
        }
    }
}
