/*
 * Hosts an editor where the user brushes a highlight effect onto a photo with a GL-rendered pen
 * and can switch between pen and eraser modes. The source image comes from a live processing
 * procedure looked up by id, or else from a cache path; the result goes back the same way when the
 * user confirms. The color palette is read on a background thread from assets and then applied on
 * the UI thread. Hair-based materials need a downloadable segmentation module, so picking one may
 * open a download dialog that holds the choice in pendingColor until the module arrives. Every
 * stroke is recorded for event reporting, and confirming may route through an account login first,
 * depending on stored counters and account events.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.account.AccountEvent;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.processor.TeethBeautyProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.TimeEvent;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;
import com.renvozo.library.opengl.tune.BaseTuneGroup;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.opengl.widget.UpShowView;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtcommunity.accounts.AbsMakeupLoginActivity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.pug.core.PugLog;
import com.renvozo.tips.entity.MTTipsLocation;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;
import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;

import app.async.BackgroundExecutor;
import colorpicker.ColorListBase;
import colorpicker.ColorPickerController;
import display.DensityUtils;
import app.callback5.ValueListener;
import app.file.FileUtils;
import app.launch.TipsLauncher;
import logging.Logger2;
import utils.NetworkUtils;
import notch.ActivityCallbacks;
import notch.NotchUtil;
import notice.SafeToast;
import pen.HighlightPenController;
import app.prefs.PreferenceUtils;
import render.GLRenderer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import scrawl.ScrawlListener;
import app.stats.ReplaceStatItem;
import constants.FileConstants;
import tips.TipsOverlay;
import toast.ToastUtil;
import app.window.WindowInsetsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public class HighlightPenActivity extends AbsRedirectModuleActivity implements View.OnClickListener, ActivityCallbacks {

    /**
     * Alpha value stored in a statistics record when the stroke was made in eraser mode, in place
     * of a slider value.
     */
    public static final int ERASER_OPACTITY = -1;
    /**
     * Computed once when the class loads, from the application's resources: a quarter of the
     * bottom action area height. switchMode lifts the mode-one layout by this amount in eraser
     * mode.
     */
    private static final int bottomActionOffset = BaseApplication.getApplication().getResources()
            .getDimensionPixelOffset(R.dimen.beauty_velnedor_bottom_action_area_height) / 4;
    /**
     * Material label used for eraser strokes in the statistics lists. submitResults reports it
     * without a parameter map and leaves it out of the alpha records.
     */
    private static final String MATERIAL_CANCEL = "橡皮擦";
    private static final String TAG = "HighlightPenActivity";
    /**
     * Source image size in pixels, set in initEditor and used to fit the image into the GL view in
     * onSurfaceReady and onPause.
     */
    private float mImageWidth;
    private float mImageHeight;
    private boolean mFirstFocus = true;
    private WaitingBarrier loadingDialog = null;
    /**
     * Working copy of the source image, owned by this activity and recycled in onDestroy. Hair
     * segmentation and the pen controller both read it.
     */
    private NativeBitmap mSourceBitmap;
    private MTGLSurfaceView glSurfaceView;
    private HighlightPenController mPenController;
    private UpShowView upShowView;
    /**
     * True while pen mode (radio_one) is selected. It controls whether the slider reappears after
     * a stroke and whether the lock clears itself.
     */
    private boolean mSelectModeOne = true;
    /**
     * Set after the first lock tip has been shown, so that tip appears at most once per activity
     * instance.
     */
    private boolean mFirstLockTip = false;
    private ViewGroup rootLayout;
    private RecyclerView colorPickerView;
    private View mModeOneLayout;
    private ColorPickerController<ColorBean> colorAdapter;
    private View seekbarLayout;
    private SeekBar intensitySeekBar;
    private View lockArea;
    private ImageView lockIcon;
    private PopupWindow tipPopup;
    private TextView tipText;
    private ColorBean currentColor;
    /**
     * Distinct (material, alpha) pairs the user has drawn with, deduplicated by checkValue in
     * recordStatistics.
     */
    private List<StatisticsBean> mUsedStatistics = new ArrayList<>();
    /**
     * One record per finished stroke, in stroke order, eraser strokes included. undo removes the
     * last record, and the slider listener may update the alpha of the last one.
     */
    private List<StatisticsBean> mApplyStatistics = new ArrayList<>();
    /**
     * Holds "material&&alpha" strings built in submitResults. Being a set, repeated strokes with
     * the same material and alpha are reported once.
     */
    Set<String> mAlphaRecords = new HashSet<>();
    /**
     * Hair segmentation mask, made once by initHairMask and passed to applyMaterial. While it is
     * null, materials with a hair type trigger the module download check.
     */
    private Bitmap hairMask;

    /**
     * Set by account events of types 7 and 5. When set, confirming sends the user to login instead
     * of saving, and onDestroy updates the stored login counters.
     */
    private boolean loginRequired;

    /**
     * True when the selected material differs from the one in use for the last recorded stroke. It
     * keeps slider changes from rewriting the alpha of a stroke made with another material, and
     * recordStatistics clears it.
     */
    boolean materialChanged;

    /**
     * Color the user tapped while its module was missing. It is applied with pendingPosition once
     * the download succeeds, and cleared after any successful applyMaterial.
     */
    private ColorBean pendingColor;
    private int pendingPosition;
    private SecureDialog downloadDialog;
    /**
     * Volatile because the save task may run off the UI thread while cancelAndExit reads the flag
     * on it.
     */
    private volatile boolean saving;
    private volatile boolean exitRequested;

    /**
     * Whether the pen is locked. The value is pushed to the controller and mirrored in the lock
     * icon.
     */
    private boolean lockEnabled = false;

    /**
     * Maps a 0..1 slider fraction to a brush size of f*30+5 dp. For example, f = 0.5 gives
     * 0.5*20*1.5+5 = 20 dp, which equals the initial size set in onCreate.
     */
    private void setPenSize(float f) {
        float realSize = DensityUtils.dp2px(f * 20 * 1.5f + 5);
        Logger2.log(TAG, "setPenSize: float f: " + f);
        mPenController.setPenSize(realSize);
        Logger2.log(TAG, " setPenSize: realSize: " + realSize);
    }

    /**
     * True once the activity is finishing, a save is running, or an exit was already requested.
     * Used to ignore repeated cancel requests.
     */
    private boolean isExiting() {
        return isFinishing() || saving || exitRequested;
    }

    /**
     * Returns true only when every listed module reports usable. Otherwise it shows (or keeps
     * showing) a download dialog and returns false, so the caller should store its choice and wait
     * for the listener to apply it.
     */
    private boolean ensureModuleDownloaded(ColorBean color,
                                           ModuleEnum[] needDownloadModules,
                                           int content, int title) {
        boolean isUsable = true;
        // The loop does not stop at the first missing module, but the result is the same: any
        // missing module makes isUsable false.
        for (ModuleEnum module : needDownloadModules) {
            if (!module.isUsable()) {
                isUsable = false;
            }
        }
        if (isUsable) {
            return true;
        } else {
            // A dialog is already open for an earlier tap, so return false without stacking a
            // second dialog.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                return false;
            }
            isUsable = false;
        }

        // A new dialog and listener are built on each call. The previous downloadDialog reference
        // is simply replaced.
        downloadDialog = new SecureDialog(this, R.style.material_style_dialog);
        downloadDialog.setContentView(R.layout.meitu_beauty__dialog_module_download);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setOnKeyListener((dialogInterface, i, keyEvent) -> onDialogKey(dialogInterface, i, keyEvent));

        TextView advanceLoad = downloadDialog.findViewById(R.id.btn_ok);
        TextView cancel = downloadDialog.findViewById(R.id.btn_cancel);
        ProgressBar progressBar = downloadDialog.findViewById(R.id.download_progress_view);
        TextView progressTxt = downloadDialog.findViewById(R.id.progress_text);
        LinearLayout progresslayout = downloadDialog.findViewById(R.id.progress_ll);
        TextView downloadTxt = downloadDialog.findViewById(R.id.download_text);
        TextView downloadTitle = downloadDialog.findViewById(R.id.download_title);

        downloadTxt.setText(getString(content));
        downloadTitle.setText(getString(title));
        // Download callbacks may arrive off the UI thread, so progress and completion are posted
        // through securelyRunOnUiThread.
        final ValueListener moduleListener = new ValueListener() {

            // On success, restores the adapter selection and applies the color that was tapped
            // before the download. On failure, shows a toast and leaves the selection alone.
            private void onDownloadFinished(boolean show) {
                downloadDialog.dismiss();
                PugLog.recordLevel1(TAG, "ModuleDownloadListener isUsable dialog dismiss");
                if (show) {
                    if (pendingColor != null) {
                        colorAdapter.setSelectedPosition(pendingPosition);
                        selectColor(pendingColor);
                    }
                } else {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                            getString(R.string.download_fail));
                }
            }

            private void updateProgress(ProgressBar bar, int progress, TextView text) {
                bar.setProgress(progress);
                text.setText(progress + "%");
            }

            // The position value is used as a percentage, so 37 sets the bar to 37 and the text to
            // "37%".
            @Override
            public void onIndexChanged(int position) {
                securelyRunOnUiThread(() -> updateProgress(progressBar, position, progressTxt));

            }

            @Override
            public void onToggled(boolean isEnable) {
                PugLog.recordLevel1(TAG, "ModuleDownloadListener isUsable:" + isEnable);
                if (isEnable) {
                    initHairMask();
                }
                securelyRunOnUiThread(() -> onDownloadFinished(isEnable));

            }
        };

        advanceLoad.setOnClickListener(v -> onDownloadClick(advanceLoad, cancel, downloadTitle, downloadTxt, progresslayout, moduleListener, needDownloadModules, color, v));

        cancel.setOnClickListener(v -> cancelDownload(v));

        // Cancelling, whether by the cancel button or by back, detaches the listener from the
        // download manager, so a later finish no longer reaches this dialog.
        downloadDialog.setOnCancelListener((dialogInterface) -> removeDownloadListener(moduleListener, dialogInterface));
        downloadDialog.show();
        HairHighlightTracker.INSTANCE.reportHairHighlightShow(color.getColorString());
        // Always false at this point, because the dialog path is only reached when some module is
        // missing.
        return isUsable;
    }

    /**
     * Listens to the stepped brush-size control. It resizes the pen and shows a live preview of
     * the brush, then hides the preview 100 ms after the drag stops.
     */
    private class PenSizeListener implements ChooseThumbView.PositionChangeListener {

        @Override
        public void onPositionSelected(int i) {
            // Positions are quarter steps: position 2 gives 0.5, which is 20 dp through
            // setPenSize.
            setPenSize(i / 4f);
            upShowView.show();
        }

        @Override
        public void onPositionScrolled(float f) {
            setPenSize(f);
            upShowView.show();
        }

        @Override
        public void onStop() {
            upShowView.postDelayed(() -> hidePreview(), 100);
        }

        private void hidePreview() {
            upShowView.hide();
        }
    }

    /**
     * Only the first request calls finish(). Later calls, or calls during a save, return early.
     */
    private void cancelAndExit() {
        if (isExiting()) {
            return;
        }
        if (!exitRequested) {
            exitRequested = true;
            finish();
        }
    }

    private void showHelp() {
        TipsLauncher.showTips(this, 1609);
    }

    /**
     * If nothing was drawn, finishes without setting a result. Otherwise a progress dialog runs
     * the save task, which always finishes the activity in its finally block, even when the save
     * throws.
     */
    private void saveAndFinish() {
        EventReporter.onEvent("mr_highlightyes");

        if (!mPenController.isModified()) {
            finish();
            return;
        }
        new MtprogressDialog(HighlightPenActivity.this, false) {
            @Override
            public void runTask() {
                // Ignores a second run while one save is still in progress.
                if (saving) {
                    return;
                }
                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("修容笔", null);
                try {
                    saving = true;
                    final NativeBitmap result = mPenController.getResult();
                    final String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
                    // The procedure is held weakly. If it still exists, the result goes straight
                    // into it. If not, the stale key is removed and the result is written to a
                    // file cache instead.
                    WeakReference<ImageProcessProcedure> ref = BitmapCache.weakProcedureCache.get(procedureId);
                    if (ref != null && ref.get() != null) {
                        ref.get().accept(result);
                        HighlightPenActivity.this.setResult(RESULT_OK);
                        ImageProcessMonitor.Companion.getInstance()
                                .recordAction("修容笔",null,null,ref.get());
                    } else {
                        BitmapCache.weakProcedureCache.remove(procedureId);
                        final String resultPath = getIntent().getStringExtra("extra_cache_path_as_original");
                        if (resultPath != null) {
                            // The cache file sits in FileConstants.CACHE_DIR and is named with a
                            // fixed prefix plus ImageState.PROCESSED.name(), so each save reuses
                            // the same delegated cache entry.
                            CacheIndex cache =
                                    CacheIndex.createDelegated(FileConstants.CACHE_DIR + File.separator + "高光笔_" +
                                            ImageState.PROCESSED.name());
                            cache.cache(result);
                            final Intent dataIntent = new Intent();
                            dataIntent.putExtra("extra_cache_path_as_process_result", cache);
                            HighlightPenActivity.this.setResult(Activity.RESULT_OK, dataIntent);
                        }
                    }
                } catch (Exception e) {
                    // Errors are only printed. The finally block still dismisses the dialog and
                    // finishes, leaving whatever result was set before the failure.
                    e.printStackTrace();
                } finally {
                    dismissDialog();
                    HighlightPenActivity.this.finish();
                    saving = false;
                }
            }
        }.show();
    }

    /**
     * Undoes the last stroke in the controller and drops the matching last entry from
     * mApplyStatistics, so the later alpha report covers only strokes still applied.
     */
    private void undo() {
        mPenController.undo();
        updateUndoButtons();
        if (mApplyStatistics.size() > 0) {
            mApplyStatistics.remove(mApplyStatistics.size() - 1);
        }
    }

    /**
     * Returns an empty string before any color is selected, so the string comparisons in the
     * statistics code never see null.
     */
    private String getCurrentColorString(){
        if (currentColor != null){
            return currentColor.getColorString();
        } else {
            return "";
        }
    }

    /**
     * Handles the four bottom buttons. Confirming goes through submitResults, which may save or
     * start a login first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            submitResults();
            EventBus.getDefault().post(new TimeEvent(210L));
        } else if (id == R.id.btn_cancel) {
            cancelAndExit();
            EventReporter.onEvent("mr_highlightno");
        } else if (id == R.id.btn_help) {
            showHelp();
        } else if (id == R.id.btn_undo) {
            undo();
        }
    }


    /**
     * The x coordinate ignores the view and is fixed at 16 dp from the right screen edge. The y
     * coordinate is the view's top minus 14 dp.
     */
    private MTTipsLocation computeTipLocation(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        location[0] = DensityUtils.getScreenWidth() - DensityUtils.dp2px(16);
        location[1] = location[1] - DensityUtils.dp2px(14);
        // On devices with a vendor notch, the status bar height is also subtracted from y.
        if (NotchUtil.hasVendorNotch()) {
            location[1] = location[1] - WindowInsetsUtils.getStatusBarHeight();
        }
        return new MTTipsLocation(location[0], location[1]);
    }

    /**
     * Returns the processed image of the live procedure when its weak reference still resolves.
     * Otherwise it loads from the original cache path, and returns null when neither source
     * exists.
     */
    private NativeBitmap loadSourceBitmap() {
        {
            final String procedureId =
                    getIntent().getStringExtra("extra_process_source_procedure_id");
            WeakReference<ImageProcessProcedure> ref = BitmapCache.weakProcedureCache.get(procedureId);
            if (ref != null && ref.get() != null) {
                return ref.get().mProcessPipeline.processed();
            } else {
                // Drops the dead or missing entry so the weak cache does not keep stale keys.
                BitmapCache.weakProcedureCache.remove(procedureId);
            }
        }

        {
            final String sourcePath =
                    getIntent().getStringExtra("extra_cache_path_as_original");
            if (sourcePath != null) {
                CacheIndex internal = CacheIndex.create(sourcePath);
                return internal.loadNativeBitmap();
            }
            return null;
        }
    }

    // 加载 原材料
    private void loadColorData() {
        // Runs on a background thread. Each asset line with at least three comma-separated numbers
        // becomes a color, for example "0.9,0.8,0.7"; shorter lines are skipped. Material names
        // are then bound to colors in sorted order.
        List<ColorBean> colors = new ArrayList<>();
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = BaseApplication.getApplication().getAssets().open("highlight/MTSkinColorFile.plist");
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            while (line != null) {
                String[] number = line.split(",");
                if (number.length >= 3) {
                    colors.add(new ColorBean(new float[]
                            {Float.parseFloat(number[0]), Float.parseFloat(number[1]), Float.parseFloat(number[2])}));
                }
                line = reader.readLine();
            }
            String[] materials = BaseApplication.getApplication().getAssets().list("highlight/material");
            // Sorting makes index i stable, so the i-th material always pairs with the i-th color
            // line and the hard-coded indices 10 and 11 below mean the same entries each time.
            Arrays.sort(materials);
            for (int i = 0; i < materials.length; i++) {
                String name = materials[i];
                ColorMaterial material = new ColorMaterial(name);
                // Binding is by position: the i-th sorted material name goes to the i-th parsed
                // color.
                colors.get(i).setMaterial(material);
                // 默认使用时的透明度 不一样
                if (name.charAt(0) == '1') {
                    materialAlphas.put(name, 100);
                } else if (i == 10 || i == 11) {
                    materialAlphas.put(name, 40);
                } else {
                    materialAlphas.put(name, 60); //默认值0.6f透明度
                }
            }
            // Adapter and view updates must run on the UI thread, so selection and list binding
            // are posted there.
            getSecureContextForUI().runOnUiThread(() -> applyFunctionMaterial(materials, colors));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Per-material slider value on a 0..100 scale, keyed by material name. Defaults are filled in
     * by loadColorData and updated as the user moves the slider. A missing key reads as 0 in
     * selectColor.
     */
    private HashMap<String, Integer> materialAlphas = new HashMap<>(16);

    /**
     * Does nothing if the hair module file is absent or a mask already exists. Otherwise it runs
     * segmentation once on mSourceBitmap and releases the segmenter. EGL is set up and torn down
     * around the run only when GPU segmentation is enabled and EglInit succeeds.
     */
    @WorkerThread
    private void initHairMask() {
        boolean hairModelExist = FileUtils.fileExists(ModuleEnum.MODULE_HAIR.getModulePath());
        if (!hairModelExist) {
            PugLog.recordLevel4(TAG, "initHairMaskBitmap hairModelExist = false!!!");
            return;
        }

        //有发模 则跳过初始化
        if (hairMask != null) {
            return;
        }

        int EglInitFlag = 0;
        // EglInitFlag stays 0 unless both GPU segmentation is on and EglInit succeeds. The same
        // flag decides whether EglUninit is called afterwards.
        if (BeautyMainActivity.useGpuSegment) {
            if (MTPhotoSegment.EglInit()) {
                EglInitFlag = 1;
            }
        }
        MTPhotoSegment mPhotoSegment = new MTPhotoSegment(
                ModuleEnum.MODULE_HAIR.getModulePath(),
                EglInitFlag,
                BaseApplication.getApplication().getAssets(),
                BaseApplication.getApplication().getBaseContext());
        // mSourceBitmap must already be set, which initEditor does before its background task runs
        // this method.
        hairMask = mPhotoSegment.Run(mSourceBitmap.getImage(), 0, true);
        mPhotoSegment.release();
        if (EglInitFlag == 1) {
            MTPhotoSegment.EglUninit();
        }
    }

    /**
     * Called by the color adapter before it selects a color. Returning false blocks the pick and
     * stores the color and its position, so onDownloadFinished can select it after the module
     * arrives.
     */
    private boolean checkColorDownloaded(ColorBean color, int position) {
        if (color.getMaterial().getHairType() != -1 && hairMask == null) {
            if (!ensureModuleDownloaded(color, new ModuleEnum[]{ModuleEnum.MODULE_HAIR},
                    R.string.beauty_highlight_pen_download_text, R.string.beauty_highlight_pen_download_title)) {
                pendingColor = color;
                pendingPosition = position;
                return false;
            }
        }
        return true;
    }

    private void cancelDownload(View view) {
        downloadDialog.cancel();
    }


    /**
     * Static and ignores the dialog argument. It only unhooks the listener from the shared
     * download manager.
     */
    private static void removeDownloadListener(ValueListener moduleListener, DialogInterface dialogInterface) {
        ModuleDownloadManager.getInstance().removeListener(moduleListener);
    }

    /**
     * Cancels the dialog on back-key release, which also triggers the cancel listener that removes
     * the download listener.
     */
    private boolean onDialogKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            try {
                downloadDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns false so the key event is not consumed.
        return false;
    }

    private void dismissDialog(DialogInterface dialogInterface, int i) {
        downloadDialog.dismiss();
    }

    /**
     * Switches the dialog into its downloading state and starts the download. Called after the
     * user agrees to continue on a non-Wi-Fi network.
     */
    private void startDownload(TextView advanceLoad, TextView cancel, TextView downloadTitle, TextView downloadTxt, LinearLayout progresslayout, ValueListener moduleListener, ModuleEnum[] needDownloadModules, DialogInterface dialogInterface, int i) {
        advanceLoad.setVisibility(View.GONE);
        cancel.setText(getString(R.string.meitu_body__cancel_download));
        downloadTitle.setText(getString(R.string.meitu_body__downloading));
        downloadTxt.setVisibility(View.GONE);
        progresslayout.setVisibility(View.VISIBLE);
        ModuleDownloadManager.getInstance().startDownload(moduleListener, needDownloadModules);
    }

    /**
     * Reads as isWifi OR (Wi-Fi prompt already accepted AND connected). In that case the download
     * starts at once and the acceptance is stored. With no connection a toast is shown. Otherwise
     * the user is asked to confirm mobile data use.
     */
    private void onDownloadClick(TextView advanceLoad, TextView cancel, TextView downloadTitle, TextView downloadTxt, LinearLayout progresslayout, ValueListener moduleListener, ModuleEnum[] needDownloadModules, ColorBean color, View v) {
        Application app = BaseApplication.getApplication();
        if (NetworkUtils.isWifi(app)
                || PreferenceUtils.getBooleanDefault(app, "sp_key_show_wifi_dialog") && NetworkUtils.isConnected(app)) {
            advanceLoad.setVisibility(View.GONE);
            cancel.setText(getString(R.string.meitu_body__cancel_download));
            downloadTitle.setText(getString(R.string.meitu_body__downloading));
            downloadTxt.setVisibility(View.GONE);
            progresslayout.setVisibility(View.VISIBLE);
            // Once stored, later downloads on mobile data skip the confirmation dialog.
            PreferenceUtils.putBoolean(app, "sp_key_show_wifi_dialog", true);
            ModuleDownloadManager.getInstance().startDownload(moduleListener, needDownloadModules);
        } else if (!NetworkUtils.isConnected(app)) {
            ToastUtil.showResToast(R.string.meitu_app__no_network);
        } else {
            // The negative button dismisses the download dialog itself, not just this alert.
            new CommonAlertDialog.Builder(HighlightPenActivity.this)
                    .setMessage(getString(R.string.meitu_blur__empitiness_effect_non_wifi_alert))
                    .setNegativeButton(R.string.meitu_cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                    .setPositiveButton(R.string.continue_download, (dialogInterface, i) -> startDownload(advanceLoad, cancel, downloadTitle, downloadTxt, progresslayout, moduleListener, needDownloadModules, dialogInterface, i))
                    .create().show();
        }
        // 埋点
        HairHighlightTracker.INSTANCE.reportHairHighlightOk(color.getColorString());
    }

    /**
     * Starts from the adapter's current selection. If the intent carries material ids, the first
     * id is matched against the material names parsed as longs, and the first match wins.
     */
    private void applyFunctionMaterial(String[] materials, List<ColorBean> colors) {
        int position = colorAdapter.getSelectedIndex();
        final long[] functionMaterial = getIntent().getLongArrayExtra("extra_function_material_ids");
        if (functionMaterial != null && functionMaterial.length > 0) {
            long parseLong = functionMaterial[0];
            for (int i = 0; i < materials.length; i++) {
                String m = materials[i];
                // Assumes every material name parses as a long. A name that does not would throw
                // here on the UI thread.
                long mm = Long.parseLong(m);
                if (mm == parseLong) {
                    position = i;
                    break;
                }
            }
        }
        // The pen is set up with the color before the list shows it as selected.
        selectColor(colors.get(position));
        colorAdapter.setColorsAndSelect(colors, position);
    }

    /**
     * Ignores callbacks whose button is present but not checked. A null lookup falls through and
     * matches neither id.
     */
    private void onModeChecked(RadioGroup group, int checkedId) {
        RadioButton checked = group.findViewById(checkedId);
        if (checked != null){
            if (!checked.isChecked()){
                return;
            }
        }
        if (checkedId == R.id.radio_one){
            switchMode(true);
        }
        else if (checkedId == R.id.radio_two){
            switchMode(false);
        }
    }

    /**
     * Toggles the lock, reports the new state, and shows a long tip the first time the lock is
     * turned on.
     */
    private void onLockClick(View view) {
        toggleLock();
        HairHighlightTracker.INSTANCE.reportHighlightLock(lockEnabled);
        if (!mFirstLockTip && lockEnabled) {
            mFirstLockTip = true;
            showTip(true, getResources().getString(R.string.beauty_highlight_pen_first_lock_tips), Toast.LENGTH_LONG);
        }
    }

    private void toggleLock() {
        lockEnabled = !lockEnabled;
        mPenController.setLocked(lockEnabled);
        updateLockView(lockEnabled);
    }

    /**
     * Posted from onCreate, so the slider starts at 100 until selectColor sets the material's own
     * value.
     */
    private void resetIntensity() {
        intensitySeekBar.setProgress(100);
    }

    /**
     * While the compare button is held, the original image is shown. Release or cancel switches
     * back to the processed image.
     */
    private boolean onContrastTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                mPenController.showOriginal();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                mPenController.showProcessed();
                break;
        }
        // Returning true consumes ACTION_DOWN, which Android needs before it delivers the later UP
        // and CANCEL events to this listener.
        return true;
    }

    /**
     * Unlocked: forces a full redraw with the new alpha. Locked: lets the group refresh its locked
     * content instead.
     */
    private void refreshPenState(){
        if (!lockEnabled) {
            mPenController.getGroup().setShowMode(BaseTuneGroup.ShowMode.SHOW_REDRAW);
            mPenController.getGroup().requestRender();
        } else {
            mPenController.getGroup().refreshLocked();
        }
    }

    /**
     * Fails fast with a toast and finish() when the source is invalid. Otherwise it keeps a
     * private copy, registers that copy as the original, whitens teeth on it, and runs the heavy
     * setup in a progress dialog task.
     */
    private void initEditor() {
        NativeBitmap sourceBitmap = loadSourceBitmap();
        if (!BitmapUtil.isValid(sourceBitmap)) {
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
            showLoading(false);
            finish();
            return;
        }
        // The size is read from the loaded bitmap before copying. The fit math later relies on
        // these values.
        mImageWidth = sourceBitmap.getWidth();
        mImageHeight = sourceBitmap.getHeight();
        mSourceBitmap = sourceBitmap.copy();
        mPenController.getGroup().setOriginalBitmap(mSourceBitmap);
        //美白牙齿
        TeethBeautyProcessor.whiteProc(mSourceBitmap);
        // The task sets the render listener before setImage, sets manual mode and smoothing,
        // builds the hair mask, then posts the undo button refresh to the UI thread.
        new MtprogressDialog(HighlightPenActivity.this, false) {
            @Override
            public void runTask() {
                long startMillis = SystemClock.currentThreadTimeMillis();
                setupRenderCallback();

                mPenController.setImage(mSourceBitmap);
                mPenController.setOperateMode(OperateMode.MANUAL, 1.0f);
                mPenController.setSmoothLevel(8);
                // Builds the mask from the whitened copy, since mSourceBitmap was processed just
                // above.
                initHairMask();
                long endMillis = SystemClock.currentThreadTimeMillis();
                Logger2.log(TAG, "load data time :" + (endMillis - startMillis));
                HighlightPenActivity.this.runOnUiThread(() -> refreshUndoButtons());
            }

            private void refreshUndoButtons() {
                updateUndoButtons();
            }
        }.show();
    }

    /**
     * Reports usage and alpha events, then decides between saving now and starting a login. GDPR
     * regions always save. Otherwise a login starts when no account is active and either the
     * stored cancel count is below 1 with create state at least 1, or the count is -1. In other
     * cases loginRequired decides.
     */
    private void submitResults() {
        for (StatisticsBean bean : mUsedStatistics) {
            if (bean.material.equals(MATERIAL_CANCEL)) {
                EventReporter.onEvent("mr_highlightused", "素材", bean.material);
            } else {
                HashMap<String, String> param = new HashMap<>(16);
                param.put("素材", bean.material);
                EventReporter.onEvent("mr_highlightused", param);
            }
        }
        // Eraser records are skipped. Every other stroke adds "material&&alpha", which the set
        // deduplicates.
        for (StatisticsBean bean : mApplyStatistics) {
            if (bean.material.equals(MATERIAL_CANCEL)) {
                continue;
            } else {
                PugLog.recordLevel1(TAG, "color:" + bean.material + " alpha:" + bean.alpha);
                mAlphaRecords.add(bean.material + "&&" + bean.alpha);
            }
        }
        PugLog.recordLevel1(TAG, "===========================");
        if (mAlphaRecords != null && mAlphaRecords.size() > 0) {
            for (String alphaRecord : mAlphaRecords) {
                // Material names are assumed not to contain "&&", since split[0] and split[1] are
                // read back by position.
                String[] split = alphaRecord.split("&&");
                HashMap<String, String> param = new HashMap<>(16);
                param.put("素材", split[0]);
                param.put("滑杆值", "" + split[1]);
                PugLog.recordLevel1(TAG, "color:" + split[0] + " alpha:" + split[1]);
                EventReporter.onEvent("mr_highlight_apply", param);
            }
        }
        // Reports only when at least one stroke is still undoable.
        if (mPenController.canUndo()) {
            new ReplaceStatItem("03022", "ok").report();
        }

        int count = PreferenceUtils.getInt(this, AbsMakeupLoginActivity.highlightPenLoginCancelTimesKey);
        if (GdprUtils.isInGdprRegion()) {
            saveAndFinish();
        } else if (!AccountLoginHelper.isAccountEnabled() && count < 1 && PreferenceUtils.getInt(this, AbsMakeupLoginActivity.highlightPenAppCreateStateKey) >= 1) {
            AccountLoginHelper.loginFrom(this, 24, "default_tag");
        } else if (!AccountLoginHelper.isAccountEnabled() && count == -1) {
            AccountLoginHelper.loginFrom(this, 24, "default_tag");
        } else {
            if (loginRequired) {
                AccountLoginHelper.loginFrom(this, 24, "default_tag");
            } else {
                saveAndFinish();
            }
        }
    }

    /**
     * Tolerates null and already-recycled bitmaps, so onDestroy can call it even when initEditor
     * failed.
     */
    private void recycleBitmap(NativeBitmap source) {
        if (source != null && !source.isRecycled()) {
            source.recycle();
        }
    }

    /**
     * Marks the material as changed when it differs from the current one. If the controller
     * accepts the material, it restores that material's saved slider value as the pen alpha and
     * refreshes after 250 ms. currentColor is updated even when applyMaterial refuses.
     */
    private void selectColor(ColorBean colorBean) {
        if (colorBean == null) {
            return;
        }
        ColorMaterial material = colorBean.getMaterial();
        if (currentColor == null || (!material.equals(currentColor.getMaterial()))) {
            materialChanged = true;
        }
        if (mPenController.applyMaterial(material, hairMask)) {
            pendingColor = null;
            // 设置 alpha 值
            Integer alpha = materialAlphas.get(material.getName());
            // A material with no stored value reads as 0, so both the pen alpha and the slider go
            // to 0.
            if (alpha == null)
                alpha = 0;
            // The 0..100 slider value is mapped to a 0..1 alpha: 60 gives 0.6.
            float penAlpha = (float) alpha.intValue() / 100f;
            mPenController.getGroup().setAlpha(penAlpha);
            intensitySeekBar.setProgress(alpha);
            intensitySeekBar.postDelayed(() -> refreshPenState(), 250);
        }
        currentColor = colorBean;
    }

    /**
     * Despite the name, this listens to the intensity slider. It saves the value for the current
     * material, sets the pen alpha when not in eraser mode, and may update the alpha of the last
     * stroke record.
     */
    private class PenSizeListener2 implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls, such as those in selectColor, do not reach the logic
            // below.
            if (isFinishing() || !fromUser) {
                return;
            }
            BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
            materialAlphas.put(mPenController.getMaterialKey(), progress);
            // In eraser mode only the stored value changes, so the eraser's strength is not
            // altered.
            if (!eraserMode) {
                mPenController.setPenAlpha(((float) progress) / 100);
            }
            //修正,最后一次alpha为mApplyStatistics的最后一个记录
            if (mApplyStatistics.size() > 0) {
                // Scans backward and skips null, empty and eraser records. The loop returns at the
                // first other record: its alpha is updated only if it uses the current color and
                // the material has not changed since.
                for (int i = mApplyStatistics.size() - 1; i >= 0; i--) {
                    StatisticsBean statisticsBean = mApplyStatistics.get(i);
                    if (statisticsBean == null){
                        continue;
                    } else if (TextUtils.isEmpty(statisticsBean.material)){
                        continue;
                    } else if (statisticsBean.material.equals(MATERIAL_CANCEL)) {
                        continue;
                    } else if (statisticsBean.material.equals(getCurrentColorString())) {
                        if (!materialChanged) { //素材没有变化
                            PugLog.recordLevel1(TAG, "last alpha:" + progress);
                            statisticsBean.alpha = progress;
                        }
                    }
                    // Returning here means at most one real record is ever examined.
                    return;
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Hides the value popup shown during dragging.
            tipPopup.dismiss();
        }
    }

    /**
     * onLoaded hides the loading barrier. onSurfaceReady builds a fit matrix for the image in the
     * view and writes its scale and translation into the GL projection matrix.
     */
    private void setupRenderCallback() {
        mPenController.getGroup().setRenderListener(new GLRenderer.RenderListener() {
            @Override
            public void onLoaded() {
                runOnUiThread(() -> showLoading(false));
            }

            @Override
            public void onSurfaceReady() {
                // Returns without touching the projection when the helper cannot compute a fit
                // matrix.
                Matrix matrix = ImageMatrixHelper.getInstance()
                        .computeFitMatrix(glSurfaceView.getWidth(),
                                glSurfaceView.getHeight(),
                                mImageWidth,
                                mImageHeight);
                if (matrix == null) {
                    return;
                }
                float mScale = ImageMatrixHelper.getInstance().getScale();
                float[] values = new float[9];
                matrix.getValues(values);
                // remainWidth and remainHeight are the scaled image size minus the view size,
                // which is negative when the image is smaller than the view along that axis.
                float remainWidth = values[0] * mImageWidth - glSurfaceView.getWidth();
                float remainHeight = values[4] * mImageHeight - glSurfaceView.getHeight();
                // Offsets are turned into normalized device units by *2/size. The y value is
                // negated because GL's y axis points up. For example, on a 1000x1000 view with a
                // 2000x1000 image, scale 0.5 and y offset 250, both moves are 0.
                float limitedMoveX = (Math.abs(remainWidth / 2) - Math.abs(values[2])) * 2 / glSurfaceView.getWidth();
                float limitedMoveY = -(Math.abs(remainHeight / 2) - Math.abs(values[5])) * 2 / glSurfaceView.getHeight();
                Matrix4Util.setScaleX(glSurfaceView.getProjectionMatrix(), (values[0] / mScale));
                Matrix4Util.setScaleY(glSurfaceView.getProjectionMatrix(), (values[4] / mScale));
                Matrix4Util.setTranslateX(glSurfaceView.getProjectionMatrix(), limitedMoveX);
                Matrix4Util.setTranslateY(glSurfaceView.getProjectionMatrix(), limitedMoveY);
                // Copies the source into the group only when the view is not in its reset state.
                if (!glSurfaceView.isReset()) {
                    mPenController.getGroup().syncSource();
                }
                glSurfaceView.syncProjectionMatrix();
            }

            @Override
            public void onRelease() {
            }
        });
    }

    /**
     * Centers the toast vertically when isTop is true, otherwise places it at the bottom.
     */
    private void showTip(boolean isTop, String msg, int duration) {
        SafeToast toast = SafeToast.make(BaseApplication.getApplication(), msg, duration);
        toast.setGravity(isTop ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * Stroke lifecycle callbacks from the pen controller: the slider hides while drawing, undo
     * buttons update on lift, and each finished stroke is recorded.
     */
    private ScrawlListener scrawlListener = new ScrawlListener() {

        @Override
        public void onScrawlStarted() {
            seekbarLayout.setVisibility(View.GONE);
        }

        private void restoreLock() {
            updateLockView(lockEnabled);
        }

        @Override
        public void onScrawlUp() {
            updateUndoButtons();
            // The slider returns only in pen mode. switchMode keeps it hidden in eraser mode.
            if (mSelectModeOne) {
                seekbarLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScrawlFinished() {
            // In eraser mode the lock lasts for one stroke. It is cleared in the controller and
            // the flag, and the icon update is posted to the UI thread.
            if (!mSelectModeOne && lockEnabled) {
                mPenController.setLocked(false);
                lockEnabled = !lockEnabled;
                runOnUiThread(() -> restoreLock());
            }
            recordStatistics();
        }

        @Override
        public void onModeChanged() {
            // Mirrors the controller's scrawl mode so the slider listener can skip setting pen
            // alpha while erasing.
            eraserMode = mPenController.getScrawlMode() == AbsBaseScrawlGroup.ScrawlMode.ERASER;
        }

        @Override
        public void onScrawlCleared() {

        }
    };

    /**
     * Shows or hides the slider and palette and shifts the pen layout by bottomActionOffset. It
     * then puts the controller into pen or eraser mode.
     */
    private void switchMode(boolean isModeOne) {
        mSelectModeOne = isModeOne;
        seekbarLayout.setVisibility(isModeOne ? View.VISIBLE : View.GONE);
        colorPickerView.setVisibility(isModeOne ? View.VISIBLE : View.GONE);
        mModeOneLayout.setTranslationY(isModeOne ? 0 : -bottomActionOffset);
        if (!isModeOne) {
            mPenController.enterEraserMode();
        } else {
            mPenController.enterPenMode();
        }
    }


    /**
     * 是否进入橡皮擦模式
     */
    private boolean eraserMode;

    /**
     * Swaps background and icon drawables to match the lock state. It does not change the
     * controller.
     */
    private void updateLockView(boolean lock) {
        lockArea.setBackgroundResource(lock ? R.drawable.meitu_beauty_highlight_lock_bg_selected : R.drawable.meitu_beauty_highlight_lock_bg);
        lockIcon.setImageResource(lock ? R.drawable.meitu_beauty_highlight_lock_ic_selected : R.drawable.meitu_beauty_highlight_lock_ic);
    }

    /**
     * Undo depends on undo history. Compare depends on whether any change is applied.
     */
    private void updateUndoButtons() {
        findViewById(R.id.btn_undo).setEnabled(mPenController.canUndo());
        findViewById(R.id.pic_contrast).setEnabled(mPenController.isModified());
    }

    /**
     * The record for eraser strokes is (MATERIAL_CANCEL, -1). Otherwise it holds the current color
     * string and the slider value at the time of the stroke.
     */
    private void recordStatistics() {
        String color = mPenController.getScrawlMode() == AbsBaseScrawlGroup.ScrawlMode.ERASER ?
                MATERIAL_CANCEL : getCurrentColorString();
        int alpha = mPenController.getScrawlMode() == AbsBaseScrawlGroup.ScrawlMode.ERASER ?
                ERASER_OPACTITY : intensitySeekBar.getProgress();

        StatisticsBean statisticsBean = new StatisticsBean(color, alpha);

        // Appended to mUsedStatistics only if no record with an equal checkValue exists, while
        // mApplyStatistics always grows by one.
        boolean canAdd = true;
        for (StatisticsBean bean : mUsedStatistics) {
            if (bean.checkValue().equals(statisticsBean.checkValue())) {
                canAdd = false;
            }
        }
        if (canAdd) {
            mUsedStatistics.add(statisticsBean);
        }
        mApplyStatistics.add(statisticsBean);
        // The stroke now matches the current material, so later slider moves may update its alpha.
        materialChanged = false;
    }

    /**
     * Wires views and listeners, configures the brush after the controller is initialized, starts
     * palette loading in the background, and loads the image. EventBus registration here is paired
     * with unregister in onDestroy.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_highlight__activity_highlightpen);
        EventBus.getDefault().register(this);
        mPenController = new HighlightPenController();
        rootLayout = findViewById(R.id.root_layout);
        colorPickerView = findViewById(R.id.rv_color_picker);
        mModeOneLayout = findViewById(R.id.layout_manual);
        // shouldPick can veto a tap when the hair module is missing. onColorPicked applies the
        // chosen color.
        colorAdapter = new ColorPickerController<>(colorPickerView, new ColorListBase.ColorCallback<ColorBean>() {
            @Override
            public boolean shouldPick(ColorBean color, int position) {
                return checkColorDownloaded(color, position);
            }

            @Override
            public void onColorPicked(ColorBean color, int position) {
                selectColor(color);
            }
        });
        seekbarLayout = findViewById(R.id.layout_seekbar);
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        lockIcon = findViewById(R.id.ic_lock_area);
        lockArea = findViewById(R.id.rl_lock_area);
        lockArea.setOnClickListener((v) -> onLockClick(v));
        intensitySeekBar.setOnSeekBarChangeListener(new PenSizeListener2());
        intensitySeekBar.post(() -> resetIntensity());
        // The value popup is built once and reused by the slider listener.
        if (tipPopup == null) {
            View tipView = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = tipView.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipView,
                    BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }

        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        // The loading barrier stays up until the render listener's onLoaded, or until initEditor
        // fails.
        showLoading(true);
        glSurfaceView = findViewById(R.id.img_photo);
        upShowView = findViewById(R.id.up_show_view);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.pic_contrast).setOnTouchListener((v, event) -> onContrastTouch(v, event));

        MagnifierFrameView mMagnifierFrameView = findViewById(R.id.magnifier_frame_view);
        // The brush and group calls below use the group the controller creates here, so they must
        // come after init.
        mPenController.init(this, glSurfaceView, upShowView, mMagnifierFrameView, scrawlListener);
        mPenController.getGroup().getBrush().init();
        mPenController.getGroup().getBrush().setHardness(50f);
        mPenController.getGroup().setAlpha(1.0f); //设置透明度
        mPenController.getGroup().setEffectType(2); //设置为高光效果
        mPenController.getGroup().setBrightness(10, false); // 设置高光默认效果，亮度值
        mPenController.getGroup().setPenSize(DensityUtils.dp2px(20)); //设置初始笔刷大小
        mPenController.getGroup().setScrawlAlpha(0.2F); //设置涂抹透明度值

        // 加载 MTSkinColorFile.plist 原材料
        BackgroundExecutor.execute(() -> loadColorData());

        ChooseThumbView penSize = findViewById(R.id.sb_penSize);
        // Position 2 corresponds to 0.5, matching the initial 20 dp brush.
        penSize.setPosition(2);
        penSize.setOnCheckedPositionListener(new PenSizeListener());
        initEditor();
        findViewById(R.id.btn_undo).setEnabled(false);
        findViewById(R.id.pic_contrast).setEnabled(false);
        RadioGroup radioGroup = findViewById(R.id.radiogroup);
        RadioButton penButton = findViewById(R.id.radio_one);
        penButton.setText(R.string.meitu_beauty__main_highlightpen);
        RadioButton eraserButton = findViewById(R.id.radio_two);
        eraserButton.setText(R.string.meitu_mosaic__eraser);
        // The check is made before the listener is attached, so the startup selection does not
        // call switchMode.
        radioGroup.check(penButton.getId());
        radioGroup.setOnCheckedChangeListener(modeCheckListener);
    }

    /**
     * Routes checked-change events to onModeChecked.
     */
    private RadioGroup.OnCheckedChangeListener modeCheckListener = (RadioGroup.OnCheckedChangeListener)
            (radioGroup, checkedId) -> onModeChecked(radioGroup, checkedId);

    /**
     * If a login was required, increments the stored cancel count and sets the create state key to
     * -1. It then recycles the working bitmap and clears the shared image cache when finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (loginRequired) {
            int count = PreferenceUtils.getInt(this, AbsMakeupLoginActivity.highlightPenLoginCancelTimesKey);
            PreferenceUtils.putInt(this, AbsMakeupLoginActivity.highlightPenLoginCancelTimesKey, count + 1);
            PreferenceUtils.putInt(this, AbsMakeupLoginActivity.highlightPenAppCreateStateKey, -1);
        }
        recycleBitmap(mSourceBitmap);
        if (isFinishing()) {
            BitmapCache.setImage(null);
        }
    }

    /**
     * Types 0, 4 and 7 save and finish, with 7 also setting loginRequired. Type 5 only sets
     * loginRequired. Other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null) {
            return;
        }
        if (event.getType() == 0
                || event.getType() == 7
                || event.getType() == 4) {
            if (event.getType() == 7) {
                loginRequired = true;
            }
            saveAndFinish();
        } else if (event.getType() == 5) {
            loginRequired = true;
        }
    }

    /**
     * Back is consumed and treated like the cancel button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mr_highlightno");
            cancelAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forces a redraw when finishing. It then derives an image matrix from the current GL
     * projection and stores it in the shared ImageMatrixHelper.
     */
    @Override
    protected void onPause() {
        if (isFinishing() && glSurfaceView != null) {
            glSurfaceView.redraw();
        }
        // glSurfaceView is dereferenced here without the null check used above, so onCreate must
        // have run fully.
        Matrix matrix = new Matrix();
        ImageMatrixHelper.getInstance()
                .computeFitMatrixFromValues(matrix,
                        glSurfaceView.getProjectionMatrix(),
                        glSurfaceView.getWidth(),
                        glSurfaceView.getHeight(),
                        mImageWidth,
                        mImageHeight)
                .setMatrix(matrix);
        super.onPause();
    }

    /**
     * Re-reports the download prompt if it is still showing with a pending color. On first entry,
     * shows a one-time tip anchored to the palette.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadDialog != null && downloadDialog.isShowing()) {
            if (pendingColor != null) {
                HairHighlightTracker.INSTANCE.reportHairHighlightShow(pendingColor.getColorString());
            }
        }
        //第一次进入教程
        boolean isTipsShow = PreferenceUtils.getBooleanDefault(this, "SP_KEY_HIGH_LIGHT_TIPS_SHOW_7100");
        if (!isTipsShow) {
            // Waits for layout so computeTipLocation reads a positioned palette. The listener
            // removes itself first so the tip is built once.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    new TipsOverlay.TipsOverlayBuilder(HighlightPenActivity.this.rootLayout)
                            .setLocation(computeTipLocation(colorPickerView))
                            .setDirection(12)
                            .setShowMask(false)
                            .setClickDismiss(false)
                            .setText(getResources().getString(R.string.beauty_highlight_pen_first_enter_tips))
                            .show(3000L, R.anim.fade_out_alpha_zero);
                    PreferenceUtils.putBoolean(HighlightPenActivity.this, "SP_KEY_HIGH_LIGHT_TIPS_SHOW_7100", true);
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mFirstFocus && hasFocus) {
            mFirstFocus = false;
        }
    }

    /**
     * Synchronized so calls from different threads do not create two barriers. It reuses one
     * WaitingBarrier and does nothing without a UI context.
     */
    public synchronized void showLoading(boolean show) {
        Activity context = getSecureContextForUI();
        if (context == null) {
            return;
        }
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingBarrier(context);
            }
            loadingDialog.show();
            loadingDialog.setTitle("");
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Returns true, a fixed value for the base class.
     */
    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
