/*
 * Abstract base for image-editing screens that own one ImageProcessProcedure and hand its result
 * back to the caller. onCreate builds the procedure from createProcedure before the superclass
 * runs. It seeds face count and classification, then starts the procedure from a live source
 * procedure found in BitmapCache.weakProcedureCache by the intent's id, from a picker file, from a
 * cache path, or from saved state. Starting runs either inline or on a background thread, and the
 * background path then posts onProcessReady, which stores the bitmap, signals any waiter set
 * through setWaitLock, hides the progress barrier and calls onProcedureAttached. commitResult
 * returns the edit either into the source procedure or as a CacheIndex in the result Intent, with
 * a backup "plan B" path used on errors.
 */
package com.renvozo.meitupic.framework.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.abtest.AdConfig;
import app.async.BackgroundExecutor;
import app.util3.AppTools;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.framework.R;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.FailureRecorder;
import com.renvozo.image_process.ImageProcessCallback;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.ViewStateCache;
import navigation.MaterialNavigation;
import screen.ScreenConfig;
import image.cache.QualityCache;
import constants.FileConstants;
import notch.ActivityCallbacks;
import logging.Logger2;
import display.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public abstract class MTImageProcessActivity extends AbsWebviewH5Activity implements ImageProcessCallback,
                                                                                     ActivityCallbacks {

    /**
     * Assigned in initProcedure and left null when createProcedure returns null; the lifecycle
     * methods check for that, the commit and error paths do not.
     */
    protected ImageProcessProcedure processProcedure;

    /**
     * Set in startProcedure from the pipeline's face count once the procedure has started or been
     * restored.
     */
    private boolean hasFaces = false;
    /**
     * Written only by setProcessedImage, together with previewReady; read through
     * getProcessedImage2.
     */
    private Bitmap processedBitmap = null;

    /**
     * Never reset to false, so once any image has been set, divideUxChecker reports ready for the
     * rest of the activity's life.
     */
    private boolean previewReady = false;

    /**
     * Supplied by setWaitLock; onProcessReady signals only when both this and waitLock are
     * non-null.
     */
    private Condition waitCondition = null;
    private Lock waitLock = null;

    /**
     * Created lazily by the show methods; while it is added, onBackPressed swallows the back key.
     */
    private WaitingBarrier progressDialog = null;

    /**
     * A method reference, so each check reads the live previewReady value rather than a snapshot
     * taken at construction.
     */
    private AbsUIController.ConditionCheck divideUxChecker = this::isPreviewReady;

    /**
     * Returning null skips all procedure setup in initProcedure.
     */
    @Nullable
    public abstract ImageProcessProcedure createProcedure();

    /**
     * 尝试根据传入的SourceProcedureId，从缓存里还原面部信息
     */
    private void restoreFaceCountFromProcedure(Bundle savedInstanceState) {
        // Only a fresh launch seeds the face count; after recreation the procedure's restored
        // state is used instead.
        if (savedInstanceState == null) {
            String sourceId = getIntent().getStringExtra("extra_process_source_procedure_id");
            WeakReference<ImageProcessProcedure> weak = BitmapCache.weakProcedureCache
                    .get(sourceId);
            // The cache holds weak references, so the source procedure may already have been
            // collected even when its id is present.
            ImageProcessProcedure temp = (weak != null) ? weak.get() : null;
            if (temp != null) {
                processProcedure.setPresupposedInitialFaceCount(temp.mProcessPipeline.getFaceCount());
            } else {
                // Drops the dead entry for this id, then falls back to reading the face count from
                // the original image's cache index, if a cache path was passed.
                BitmapCache.weakProcedureCache.remove(sourceId);
                String cachePathAsOriginal = getIntent().getStringExtra(
                        "extra_cache_path_as_original");
                if (cachePathAsOriginal != null) {
                    CacheIndex index = CacheIndex.create(cachePathAsOriginal);
                    processProcedure.setPresupposedInitialFaceCount(index);
                }
            }
        }
    }

    /**
     * 尝试根据传入的SourceProcedureId，从缓存里还原照片分类信息
     */
    private void restoreClassificationFromProcedure(Bundle savedInstanceState) {
        // Same weak-cache lookup as the face-count restore, but with no fallback when the source
        // procedure is gone.
        if (savedInstanceState == null) {
            String sourceId = getIntent().getStringExtra("extra_process_source_procedure_id");
            WeakReference<ImageProcessProcedure> weak = BitmapCache.weakProcedureCache
                    .get(sourceId);
            ImageProcessProcedure temp = (weak != null) ? weak.get() : null;
            if (temp != null) {
                processProcedure.setPresupposedImageClassification(
                        temp.mProcessPipeline.getImageClassification());
            }
        }
    }

    /**
     * onCreate之后的补充流程
     */
    private void onPostCreate() {
    }

    /**
     * Cancel and dismiss report the same event, so both ways of leaving the dialog without
     * confirming are counted together.
     */
    private static void logCancelClick(DialogInterface dialog, int which) {
        EventReporter.onEvent("B+_popupno");
    }

    private static void logDismiss(DialogInterface dialog) {
        EventReporter.onEvent("B+_popupno");
    }

    private void showExitConfirmDialog() {
        // The positive button routes to onExitPositiveClick, which reports the confirm event and
        // calls the onExitConfirmed hook.
        AppTools.createAlertDialog(this, null, getString(R.string.alert_dialog_img_edit_back_title),
                getString(R.string.ok), this::onExitPositiveClick,
                getString(R.string.meitu_cancel), MTImageProcessActivity::logCancelClick,
                MTImageProcessActivity::logDismiss, false);
    }

    /**
     * 是否来自第三方跳转
     */
    protected boolean isFromThirdBeautyPlus() {
        // True only when the extra is present and set to true; a missing intent or extra yields
        // false.
        return getIntent() != null && getIntent().hasExtra("from_third_beauty_plus") &&
                getIntent().getBooleanExtra("from_third_beauty_plus", false);
    }

    /**
     * 返回时是否需要退出确认
     */
    public boolean isFinishAllowed() {
        // With the default false, handleBackWithConfirm never shows the exit dialog; a subclass
        // must return true, and the launch must come from the third-party entry, to enable it.
        return false;
    }

    /**
     * 流程准备完成
     */
    protected void onProcedureAttached(ImageProcessProcedure processProcedure) {

    }

    /**
     * 清除materials的临时缓存
     */
    private void clearMaterialCache() {
        // The cache is static and shared, so every material state held there is cleared when this
        // activity is destroyed.
        ViewStateCache.states.clear();
    }

    /**
     * 初始化procedure
     */
    private void initProcedure(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the procedure exists by the time restored fragments may
        // ask for it through getProcessProcedure.
        processProcedure = createProcedure();
        if (processProcedure == null) {
            return;
        }
        //从缓存恢复信息
        if (processProcedure.isNeedPresupposedInitialFaceCount()) {
            restoreFaceCountFromProcedure(savedInstanceState);
        }
        if (processProcedure.isNeedPresupposedImageClassification()) {
            restoreClassificationFromProcedure(savedInstanceState);
        }

        // Defaults to true, so the delayed progress barrier appears unless the caller opts out.
        boolean showDialogWhenInit = getIntent().getBooleanExtra(
                "extra_show_dialog_during_init", true);

        if (processProcedure.isModeAsyncInitialize()) {
            // The async path sets the processed image later, in onProcessReady on the UI thread.
            BackgroundExecutor.execute(() -> {
                initInBackground(showDialogWhenInit, savedInstanceState);
            });
        } else {
            // The sync path never calls onProcessReady, so onProcedureAttached is not invoked and
            // no waiter is signalled here.
            startProcedure(savedInstanceState);
            //这里会根据流程是否OnPreview，决定由procedure产生哪种image的缓存
            setProcessedImage(
                    processProcedure.isModeProcessOnPreview() ?
                            processProcedure.getPreviewProcessedImage()
                                    .getImage() :
                            processProcedure.getProcessedImage()
                                    .getImage()
            );
        }
    }

    /**
     * 启动procedure
     */
    private void startProcedure(Bundle savedInstanceState) {
        //经过尝试根据传入的SourceProcedureId，试图从缓存找到想要的内容，但是不一定非要是这种方式传入
        if (savedInstanceState == null) {
            // The start source is chosen in order: a live source procedure, a picker file path, or
            // an original cache path. For example, a picker launch whose source id is no longer in
            // the cache loads the file at extra_edit_image_filepath.
            String sourceId = getIntent().getStringExtra("extra_process_source_procedure_id");
            WeakReference<ImageProcessProcedure> weak = BitmapCache.weakProcedureCache
                    .get(sourceId);
            ImageProcessProcedure temp = (weak != null) ? weak.get() : null;
            if (temp != null) {
                processProcedure.startFromProcedure(temp);
            } else if (getIntent().getBooleanExtra("is_from_picker", false)) {
                BitmapCache.weakProcedureCache.remove(sourceId);
                String path = getIntent().getStringExtra("extra_edit_image_filepath");
                if (path != null) {
                    // The maximum decode size for the file comes from QualityCache, built from the
                    // screen dimensions and the file path.
                    QualityCache cache = new QualityCache(ScreenConfig.screenWidth, ScreenConfig.screenHeight, path);
                    // The tipsave flag defaults to false when the extra is absent.
                    processProcedure.startFromFile(path, cache.maxSize(),
                            getIntent().getBooleanExtra("extra_edit_image_tipsave", false));
                }
            } else {
                BitmapCache.weakProcedureCache.remove(sourceId);
                String path = getIntent().getStringExtra("extra_cache_path_as_original");
                String exif = getIntent().getStringExtra("extra_exif_comment_as_original");

                if (path != null) {
                    // The EXIF comment may be null and is attached as it is.
                    CacheIndex index = CacheIndex.create(path)
                            .setExifComment(exif);
                    processProcedure.startFromCacheIndex(index);
                }
            }
        } else {
            // Reads back what onSaveInstanceState stored through saveInstanceState.
            processProcedure.restoreInstanceState(savedInstanceState);
        }

        //流程收尾
        processProcedure.setErrorCallback(this);
        hasFaces = processProcedure.mProcessPipeline.getFaceCount() > 0;

        // A preview is generated only in preview-processing mode, and a subclass can veto it
        // through shouldSkipPreview; its size is the first two entries that getScaleInfo computes
        // from the original image and the screen size.
        if (processProcedure.isModeProcessOnPreview() && !shouldSkipPreview()) {
            int[] scale = BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(), DensityUtils.getScreenWidth(),
                    DensityUtils.getScreenHeight());
            processProcedure.generatePreview(scale[0], scale[1]);
        }
    }

    /**
     * 处理完，通知等待方并显示结果
     */
    private void onProcessReady() {
        // Picks the preview or the full processed image by the same rule as the sync path in
        // initProcedure.
        setProcessedImage(
                processProcedure.isModeProcessOnPreview() ?
                        processProcedure.getPreviewProcessedImage()
                                .getImage() :
                        processProcedure.getProcessedImage()
                                .getImage()
        );
        // The signal is sent while holding the lock, because Condition implementations such as
        // ReentrantLock's require the lock to be held when signalling.
        if (this.waitCondition != null && this.waitLock != null) {
            waitLock.lock();
            try {
                waitCondition.signalAll();
            } finally {
                waitLock.unlock();
            }
        }
        // Hides the barrier shown by initInBackground before the subclass hook runs.
        showProgress(false);
        onProcedureAttached(processProcedure);
    }

    /**
     * 后台加载，异步
     */
    private void initInBackground(boolean showDialogWhenInit, Bundle savedInstanceState) {
        try {
            // An interrupted sleep is only logged, and loading continues.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Logger2.error("MTImageProcessActivity", e);
        }
        if (showDialogWhenInit) {
            // The barrier is requested with a further 200 ms delay, after the 200 ms sleep above.
            showProgressWithDelay(200L);
        }

        // If starting throws, the progress is hidden and recoverOrFinish is posted instead of
        // onProcessReady.
        try {
            startProcedure(savedInstanceState);
        } catch (Exception e) {
            Logger2.error("MTImageProcessActivity", e);
            showProgress(false);
            securelyRunOnUiThread(() -> recoverOrFinish());
            return;
        }

        // Only a successful start reaches this post, so onProcessReady and the ready hook run on
        // the UI thread.
        securelyRunOnUiThread(() -> onProcessReady());
    }

    private void onExitPositiveClick(DialogInterface dialog, int which) {
        EventReporter.onEvent("B+_popupyes");

        // Delegates to the onExitConfirmed hook, which does nothing by default.
        onExitConfirmed();
    }

    /**
     * Back button 返回时，处理一下状态，但是不finish
     */
    public void onExitConfirmed() {

    }

    /**
     * 设置处理后的图片，ProcessedImage就是这个字段
     */
    protected void setProcessedImage(Bitmap bitmap) {
        // Marked ready even when the bitmap is null.
        this.previewReady = true;
        this.processedBitmap = bitmap;
    }

    /**
     * 当前图片状态不正确
     */
    @Override
    public void onImageState(ImageState state) {
        // With a backup cache, the backup is committed as the result before finishing; without
        // one, a toast is shown. In both cases the activity finishes.
        if (processProcedure.hasCachedImageAsBackup()) {
            commitBackupResult(null);
        } else {
            toastOnUIThread(getString(R.string.load_pic_failed_restart_app));
        }
        finish();
    }

    /**
     * 处理出错时，尝试使用备份结果，然后退出
     */
    protected void recoverOrFinish() {
        // Same flow as onImageState, but with a different message when there is no backup.
        if (processProcedure.hasCachedImageAsBackup()) {
            commitBackupResult(null);
        } else {
            toastOnUIThread(getString(R.string.native_data_lose));
        }
        finish();
    }

    /**
     * 设置后，流程完成时会通知这个条件
     *
     * @param condition 条件
     * @param lock      异步锁
     */
    public void setWaitLock(Condition condition, Lock lock) {
        // Must be set before processing completes, because onProcessReady signals only once;
        // passing null for either argument disables the signal.
        this.waitCondition = condition;
        this.waitLock = lock;
    }

    @Override
    public void onBackPressed() {
        // 显示进度时忽略返回键
        if (progressDialog != null && progressDialog.isAdded()) {
            return;
        }
        // Continues only when handleBackWithConfirm did not consume the press.
        if (!handleBackWithConfirm()) {
            // The count is read before super.onBackPressed, so onBackStackEmpty runs when the
            // press will leave the activity rather than pop a fragment.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                onBackStackEmpty();
            }
            super.onBackPressed();
        }
    }

    /**
     * @return true-如果消耗掉这个点击事件
     * 根据已知的业务条件，做出一些操作
     */
    public boolean handleBackWithConfirm() {
        // While any fragment is on the back stack, the press is left to the normal fragment pop.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0){
            return false;
        }
        if (isFromThirdBeautyPlus() && isFinishAllowed()) {
            showExitConfirmDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * activity 退出时的栈为空
     */
    protected void onBackStackEmpty() {

    }

    @Override
    public void onPipelineReady(@Nullable PipelineCallback callback,
            @Nullable FailureRecorder failureRecorder) {
        // Any recorded failures are printed, then the flow always ends in recoverOrFinish.
        if (failureRecorder != null) {
            failureRecorder.printFailures();
        }

        recoverOrFinish();
    }

    protected boolean shouldSkipPreview() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order is procedure first, then super.onCreate, then the onPostCreate hook.
        initProcedure(savedInstanceState);

        super.onCreate(savedInstanceState);
        onPostCreate();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearMaterialCache();

        if (processProcedure != null) {
            // Undoes the working directory that onResume set for procedures with a backup cache.
            if (processProcedure.hasCachedImageAsBackup()) {
                FileConstants.playRecorder
                        .resetToDefault();
                Logger2.debug("MTImageProcessActivity", "## Rest working dir: " +
                        FileConstants.playRecorder
                                .getString());
            }
            //只有不交给其他人管理，自己才destroy

            if (processProcedure.isCleanJobNotDelegated()) {
                // Passes whether the activity is really finishing, as opposed to being recreated,
                // to the procedure's teardown.
                processProcedure.destroy(isFinishing());
            }

        }
        // Dismisses a barrier that is still attached so it does not outlive the activity.
        if(progressDialog!=null&&progressDialog.isAdded()){
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Points playRecorder at the procedure's cache directory each time the screen resumes, as
        // long as a backup exists.
        if (processProcedure != null && processProcedure.hasCachedImageAsBackup()) {
            FileConstants.playRecorder
                    .set(processProcedure.getCacheDir());
            Logger2.debug("MTImageProcessActivity", "## Set working dir: " +
                    FileConstants.playRecorder
                            .get());
        }
    }

    /**
     * 保存现场
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (processProcedure != null) {
            // Guarded because createProcedure may have returned null.
            processProcedure.saveInstanceState(outState);
        }
    }

    /**
     * 提交备份结果（plan B）
     */
    protected Intent commitBackupResult(List<String> results) {
        // The index may be null; the result is still RESULT_OK, with a null extra and nothing
        // appended to results.
        CacheIndex index = processProcedure.commitRecoverBackup();
        if (index != null) {
            index.appendProcessedState(processProcedure.getImageProcessedState());
            if (results != null) {
                results.add(index.getCachePath());
            }
        }
        Intent it = new Intent();
        it.putExtra("extra_cache_path_as_process_plan_b", index);
        setResult(Activity.RESULT_OK, it);
        return it;
    }

    /**
     * Prefers the source procedure's last EXIF comment and falls back to the intent's original
     * comment when the source is gone.
     */
    public String getExifComment(){
        String sourceId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> weak = BitmapCache.weakProcedureCache
                .get(sourceId);
        ImageProcessProcedure temp = (weak != null) ? weak.get() : null;
        if(temp != null){
            return temp.getLastProcessedImageExifComment();
        }else {
            return getIntent().getStringExtra("extra_exif_comment_as_original");
        }
    }

    /**
     * @return 结果Intent；结果交回来源procedure时为null
     */
    public Intent commitResult(List<String> appendImagesPath) {
        // The backup path is taken only when the remote switch value is 1 and a backup cache
        // exists; any other switch value uses the normal commit.
        if (AdConfig.backupSwitch.getValue() == 1 && processProcedure.hasCachedImageAsBackup()) {
            return commitBackupResult(appendImagesPath);
        } else {
            String sourceId = getIntent().getStringExtra("extra_process_source_procedure_id");
            WeakReference<ImageProcessProcedure> weak = BitmapCache.weakProcedureCache
                    .get(sourceId);
            ImageProcessProcedure temp = (weak != null) ? weak.get() : null;
            if (temp != null) {
                // Hands the committed image, face data, extra data and EXIF comment to the source
                // procedure, so the result Intent carries no data and the method returns null.
                temp.accept(processProcedure.commitProcessedImage(), processProcedure.mProcessPipeline.getFaceData(), processProcedure.getExtraData(),processProcedure.getLastProcessedImageExifComment());
                temp.appendImageProcessedState(
                        processProcedure.getLastConcernedImageProcessedState());

                setResult(Activity.RESULT_OK);
                if (appendImagesPath != null) {
                    appendImagesPath.add(temp.getLastProcessedImageCacheIndex()
                            .getCachePath());
                }
            } else {
                // With no live source, this procedure's own cache is committed and returned under
                // the process-result key.
                BitmapCache.weakProcedureCache.remove(sourceId);
                CacheIndex index = processProcedure.commitProcessedCache();
                index.appendProcessedState(processProcedure.getImageProcessedState());

                Intent it = new Intent();
                it.putExtra("extra_cache_path_as_process_result", index);
                setResult(Activity.RESULT_OK, it);

                if (appendImagesPath != null) {
                    appendImagesPath.add(index.getCachePath());
                }

                return it;
            }
        }
        return null;
    }


    /**
     * Synchronized because initInBackground calls the progress methods from a background thread
     * while the UI thread may call them too; a show also clears the title to empty.
     */
    public synchronized void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new WaitingBarrier(this);
            }
            progressDialog.show();
            progressDialog.setTitle("");
        } else {
            if (progressDialog != null) {
                progressDialog.dismissWhenIdle();
            }
        }
    }

    /**
     * Same as showProgress, except the title is set to the given message.
     */
    public synchronized void showProgressWithMessage(boolean show, String message) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new WaitingBarrier(this);
            }
            progressDialog.show();
            progressDialog.setTitle(message);
        } else {
            if (progressDialog != null) {
                progressDialog.dismissWhenIdle();
            }
        }
    }

    /**
     * Lazily creates the barrier like the other show methods, but shows it after the given delay.
     */
    public synchronized void showProgressWithDelay(long millisDelay) {
        if (progressDialog == null) {
            progressDialog = new WaitingBarrier(this);
        }
        progressDialog.showDelayed(millisDelay);
        progressDialog.setTitle("");
    }

    public boolean isPreviewReady() {
        return previewReady;
    }

    public AbsUIController.ConditionCheck getDivideUxChecker() {
        return divideUxChecker;
    }

    public ImageProcessProcedure getProcessProcedure() {
        return processProcedure;
    }

    /**
     * Returns null until setProcessedImage has been called.
     */
    @CheckResult
    protected final Bitmap getProcessedImage2() {
        return processedBitmap;
    }

    /** Points the screen's material lists at the navigation's category and materials. */
    public void handleMaterialNavigation(@NonNull MaterialNavigation navigation) {
        // Visits only the fragments added directly to the activity's fragment manager; child
        // fragments nested inside them are not visited.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseMaterialFragment) {
                ((BaseMaterialFragment) fragment).canHandleMaterials(navigation.categoryId, navigation.materialIds);
            }
        }
    }
}
