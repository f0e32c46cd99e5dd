/*
 * Runs an analysis screen for one photo, taken either from the camera's PictureData or from an
 * album path decoded by Glide. Once the bitmap is ready, it logs the face count, starts a Lottie
 * animation, sends the bitmap to MengFaceApi in the background and starts a Handler ticker that
 * adds one status line and progress value per second. On success it opens the preview screen and
 * finishes. On failure it logs the reason, shows a toast and finishes. The handler field is shared
 * by the ticker and both callbacks: whichever ends first clears its queue and nulls it. Listeners
 * registered on the material and music sub-module managers set has-new preference flags and are
 * removed in onDestroy.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jalrotro.JalroTroNetwork;
import app.jalrotro.MengFaceApi;
import app.jalrotro.ResultCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.JalroTroException;
import com.renvozo.app.meitucamera.bean.TempFaceBean;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.util.ActivityUtils;

import app.material.MaterialDataManager;
import app.camera.settings.CameraSettings;
import app.async.CameraLauncher;
import app.prefs.PreferenceUtils;
import cloud.evvelor.ZaldeMexAnalytics;
import camera.effect.CameraGlobals;
import camera.effect.PictureData;
import frame.GlideRequestsFactory;
import toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class ActivityJalroTroAnalyze extends BaseActivity {

    /**
     * Photo under analysis. It is set in onCreate on the camera path or in the Glide callback on
     * the album path, and both analysis callbacks null it.
     */
    private Bitmap bitmap;
    private ProgressBar progressBar;
    private TextView progressText;
    private LottieAnimationView lottieView;
    /**
     * Next index into stepStrings and progressValues. It starts at 0 and only the ticker increases
     * it.
     */
    private int currentStep;
    /**
     * Set when an analysis callback runs, so onBackPressed logs a cancel only while the result is
     * still pending.
     */
    private boolean resultReceived;

    /**
     * Percent shown per ticker step. Only indices 0 to 4 are read, because the ticker stops once
     * currentStep reaches stepStrings.length (5), so the bar goes 7, 14, 36, 49, 59.
     */
    private int[] progressValues = {7, 14, 36, 49, 59, 77, 95};

    private SubModuleDataManager materialSelector;
    private SubModuleDataManager musicSelector;

    /**
     * Two separate instances, so each sub-module manager has its own listener object to add and
     * later remove.
     */
    MaterialListener materialListener = new MaterialListener();
    MaterialListener musicListener = new MaterialListener();

    /**
     * Expects bitmap to be set. It runs image face detection, and on a null result or fewer than 1
     * face it logs a failure, shows a toast and calls finish(). finish() does not stop this
     * method, so the center event is sent in that case as well. The face count is added only when
     * detection returned data.
     */
    private void reportFaceCount() {
        MTFaceData faceData = FaceManagerReflector.detectFace(NativeBitmap.createBitmap(bitmap), MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        if (faceData == null || faceData.getFaceCounts() < 1) {
            ZaldeMexAnalytics.logPicCenterFail("无人脸");
            ToastUtil.showShortToast(getResources().getString(com.renvozo.framework.R.string.no_face));
            finish();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("分类", JalroTroConstant.defaultModeId + "");
        // Source label written in onCreate before either call to this method, one value for album
        // import and one for camera capture.
        map.put("来源", JalroTroConstant.cameraCategoryName);
        if (faceData != null) {
            map.put("人脸数", "" + faceData.getFaceCounts());
        }
        EventReporter.onEvent("zaldemex_picenter", map);
    }

    // 进入下个页面
    private void startNextPageOnUiThread() {
        // Runs startNextPage through securelyRunOnUiThread, so the activity starts on the UI
        // thread whatever thread delivers the analysis callback.
        securelyRunOnUiThread(() -> startNextPage());
    }

    private void startNextPage() {
        // Opens the preview only while this screen is still the top activity, so a result that
        // arrives after the user moved on starts nothing.
        if (!ActivityUtils.isTopActivity(this, this.getComponentName().getClassName())) {
            return;
        }
        JalroTroHelper.clearBackgroundPath();
        Intent intent = CameraLauncher.buildJalroTroPreviewIntent(null);
        // A null intent from the launcher ends navigation with nothing started.
        if (intent == null) {
            return;
        }

        // Attaches CameraGlobals.lastTimestamp and CameraGlobals.timestamps under the category-id
        // and material-ids keys.
        if (ActivityJalroTroAnalyze.this.getIntent() != null) {
            intent.putExtra("extra_function_on_category_id", CameraGlobals.lastTimestamp);
            intent.putExtra("extra_function_material_ids", CameraGlobals.timestamps);
        }
        // Sets the shared ratio setting to 4:3 (about 1.333) before the preview opens.
        CameraSettings.ratioConfig.setValue(4.0f / 3.0f);
        startActivity(intent);
        // Passing 0, 0 turns off the enter and exit transition animations.
        ActivityJalroTroAnalyze.this.overridePendingTransition(0, 0);
    }

    /**
     * Does nothing without a bitmap. The TempFaceBean extra is null when the launcher put none, as
     * the album-path starter does. Each callback stops the ticker, drops the bitmap reference and
     * finishes this screen.
     */
    private void requestFaceAnalysis() {
        if (bitmap == null) {
            return;
        }
        TempFaceBean tempFaceBean = getIntent().getParcelableExtra("KEY_IMG_TEMPFACEBEAN");
        MengFaceApi mengFaceApi = new MengFaceApi();
        mengFaceApi.processInBackground(this, bitmap, tempFaceBean, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Set before the finishing check, so after any success onBackPressed no longer
                // logs a cancel.
                ActivityJalroTroAnalyze.this.resultReceived = true;

                // Clears queued messages and nulls the field, so no further ticker step runs. The
                // ticker and onFailure check the same field for null.
                if (ActivityJalroTroAnalyze.this.handler != null) {
                    ActivityJalroTroAnalyze.this.handler.removeCallbacksAndMessages(null);
                    ActivityJalroTroAnalyze.this.handler = null;
                }

                if (isFinishing()) {
                    return;
                }
                // Only drops the reference so the bitmap can be collected; nothing is recycled
                // here.
                if (ActivityJalroTroAnalyze.this.bitmap != null) {
                    ActivityJalroTroAnalyze.this.bitmap = null;
                }

                startNextPageOnUiThread();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                // An activity that is already finishing gets no report and no toast, and
                // resultReceived stays false.
                if (isFinishing()) {
                    return;
                }
                resultReceived = true;

                HashMap<String, String> map = new HashMap<>(1);

                // JalroTroException is reported as no face; any other exception is reported as no
                // network.
                if (e instanceof JalroTroException) {
                    map.put("失败原因", "无人脸");
                    ToastUtil.showResToast(R.string.meitu_camera__jalrotro_draw_error);
                } else {
                    map.put("失败原因", "无网络");
                    ToastUtil.showResToast(R.string.meitu_camera__jalrotro_net_error);
                }
                EventReporter.onEvent("zaldemex_animedatafail", map);
                if (ActivityJalroTroAnalyze.this.handler != null) {
                    ActivityJalroTroAnalyze.this.handler.removeCallbacksAndMessages(null); //清除所有消息
                    ActivityJalroTroAnalyze.this.handler = null;
                }
                if (ActivityJalroTroAnalyze.this.bitmap != null) {
                    ActivityJalroTroAnalyze.this.bitmap = null;
                }
                finish();
            }
        });
    }

    /**
     * Handler for the progress ticker. It is created with the looper of the thread that calls
     * startProgressAnimation, and is null once the ticker ends or a result arrives.
     */
    Handler handler;

    /**
     * Status lines added one per tick. Its length (5) sets the number of ticker steps.
     */
    int[] stepStrings = new int[]{
            R.string.meitu_camera_jalrotro_analyze_charact,
            R.string.meitu_camera_jalrotro_analyze_real,
            R.string.meitu_camera_jalrotro_analyze_model,
            R.string.meitu_camera_jalrotro_analyze_coming,
            R.string.meitu_camera_jalrotro_analyze_coming2};

    /**
     * Each message adds the next status line to a growing StringBuffer, updates the bar and
     * percent label, shows the bar and animation, then posts itself again after 1000 ms. Steps 0
     * to 4 run at about 0, 1, 2, 3 and 4 seconds, and the message at about 5 seconds takes the
     * teardown branch.
     */
    @SuppressLint("HandlerLeak")
    private void startProgressAnimation() {
        TextView textViewAnalyze = (TextView) findViewById(R.id.textview_analyze);
        textViewAnalyze.setMovementMethod(ScrollingMovementMethod.getInstance());
        final StringBuffer sb = new StringBuffer();
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_text);

        handler = new Handler() {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(final Message msg) {
                // Scrolls to the bottom on every tick, before the new line is added.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                if (currentStep < stepStrings.length) {
                    sb.append("\n").append(getString(stepStrings[currentStep]));
                    textViewAnalyze.setText(sb);

                    // Uses the same currentStep index as the status text, so each line and its
                    // percentage advance together.
                    progressBar.setProgress(progressValues[currentStep]);
                    progressText.setText(progressValues[currentStep] + "%");
                    progressBar.setVisibility(View.VISIBLE);
                    lottieView.setVisibility(View.VISIBLE);
                    currentStep++;
                    // This message has what 0 and the first one has 1. handleMessage never reads
                    // msg.what, so both are handled alike.
                    sendMessageDelayed(Message.obtain(this, 0), 1_000);
                } else {
                    // Ticker finished: clears the queue and nulls the field, as the analysis
                    // callbacks do.
                    if (ActivityJalroTroAnalyze.this.handler != null) {
                        ActivityJalroTroAnalyze.this.handler.removeCallbacksAndMessages(null); //清除所有消息
                        ActivityJalroTroAnalyze.this.handler = null;
                    }
                }
            }
        };
        // Runs the first step at once; every later step is scheduled by the handler itself.
        handler.sendEmptyMessage(1);
    }

    /**
     * If both imgPath and a configuration are given, the later putExtra wins, so KEY_FROM_TYPE is
     * 1 and onCreate takes the camera branch. With neither, the extra is unset, onCreate reads the
     * default 0, and it also takes the camera branch.
     */
    public static void launchAnalyze(Activity activity, CameraConfiguration cameraConfigurationBundle, String imgPath, TempFaceBean tempFaceBean) {
        Intent intent = new Intent(activity, ActivityJalroTroAnalyze.class);
        if (imgPath != null) {
            intent.putExtra("KEY_IMG_PATH", imgPath);
            intent.putExtra("KEY_FROM_TYPE", 2);
        }
        if (cameraConfigurationBundle != null) {
            intent.putExtra("extra_camera_configuration", cameraConfigurationBundle);
            intent.putExtra("KEY_FROM_TYPE", 1);
        }
        intent.putExtra("KEY_IMG_TEMPFACEBEAN", tempFaceBean);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Starts the animation, then the background analysis, then the ticker. Both onCreate branches
     * call it once the bitmap is set.
     */
    private void startLoading() {
        lottieView = (LottieAnimationView) findViewById(R.id.lottie_loading);
        try {
            // Any exception from starting playback is caught so analysis still begins.
            lottieView.playAnimation();
        } catch (Exception e) {
            // animation start failures are ignored
        }
        requestFaceAnalysis();
        // Must run after lottieView is looked up above, because every tick calls setVisibility on
        // it.
        startProgressAnimation();
    }

    /**
     * 启动activity ActivityJalroTroAnalyze
     */
    @ExportedMethod
    public static void startActivityJalroTroAnalyze(Activity activity, @NonNull CameraConfiguration cameraConfigurationBundle, int bottomSize) {
        // Camera-source entry point. KEY_FROM_TYPE 1 makes onCreate read the bitmap from
        // PictureData, and no TempFaceBean is passed.
        Intent intent = new Intent(activity, ActivityJalroTroAnalyze.class);
        intent.putExtra("extra_camera_configuration", cameraConfigurationBundle);
        intent.putExtra("bottomHei", bottomSize);
        intent.putExtra("KEY_FROM_TYPE", 1);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    /**
     * Leaves through the default back handling. If no analysis result has arrived yet, it also
     * logs a failure event marked as a cancelled request.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (!resultReceived) {
            HashMap<String, String> map = new HashMap<>(1);
            map.put("失败原因", "取消请求");
            EventReporter.onEvent("zaldemex_animedatafail", map);
        }
    }

    /**
     * Sub-module ids as strings, passed with each SubModule to SubModuleDataManager.getInstance.
     */
    public static final String MATERIAL_MODULE_ID = String.valueOf(SubModule.MQQ_MATERIAL.getSubModuleId());
    public static final String MUSIC_MODULE_ID = String.valueOf(SubModule.MQQ_MUSIC.getSubModuleId());

    /**
     * Picks the image source from KEY_FROM_TYPE. 2 decodes KEY_IMG_PATH with Glide and continues
     * in onResourceReady. Any other value takes the camera bitmap from PictureData. The material
     * and music listeners are registered unless the camera path returned early.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_meng_analyze);
        // On the album path the loading overlay stays until Glide delivers the bitmap. The camera
        // path hides it at once.
        setLoadingVisible(true);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.textView_progress_size);
        progressText.setText("0%");
        TextView textView5 = (TextView) findViewById(R.id.textView5);
        Button b = (Button) findViewById(R.id.button4);
        MaterialCacheUtils.clearCachedDirectories();

        int fromType = getIntent().getIntExtra("KEY_FROM_TYPE", 0);
        if (fromType == 2) {
            JalroTroConstant.cameraCategoryName = "相册导入";
            // Skips both memory and disk caches, so the file at the path is decoded fresh each
            // time.
            GlideRequestsFactory.with(imageView.getContext())
                    .asBitmap()
                    .load(getIntent().getStringExtra("KEY_IMG_PATH"))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves the failure to Glide's default handling. No
                            // analysis starts and the loading overlay stays visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Album analysis starts here. Returning false still lets Glide set the
                            // bitmap into imageView.
                            bitmap = resource;
                            reportFaceCount();
                            startLoading();
                            setLoadingVisible(false);
                            return false;
                        }
                    }).into(imageView);

            textView5.setText(R.string.metitu_camera__jalrotro_analyze_album_faile);
            b.setText(R.string.meitu_camera__take_album_oncemore);
        } else {
            JalroTroConstant.cameraCategoryName = "相机拍摄";
            setLoadingVisible(false);
            // The original bitmap is analysed; the preview bitmap fetched below is only displayed.
            bitmap = PictureData.getInstance().originalBitmap.value;
            // Closes before any listener is registered; onDestroy copes through its null checks on
            // both managers.
            if (bitmap == null) {
                finish();
                return;
            }
            reportFaceCount();
            // This local variable shadows the field, so the field keeps the original bitmap.
            Bitmap bitmap = PictureData.getInstance().previewBitmap.value; //要显示的图片

            imageView.setImageBitmap(bitmap);

            View jalroTroBottomLayout = findViewById(R.id.cons_bottom_layout);
            ViewGroup.LayoutParams layoutParams = jalroTroBottomLayout.getLayoutParams();
            // Sizes the bottom panel to PreviewLayoutHelper.topOffset.
            layoutParams.height = PreviewLayoutHelper.topOffset;
            jalroTroBottomLayout.setLayoutParams(layoutParams);

            startLoading();
            textView5.setText(R.string.metitu_camera__jalrotro_analyze_faile);
            b.setText(R.string.meitu_camera__take_photo_oncemore);
        }

        materialSelector = SubModuleDataManager.getInstance(SubModule.MQQ_MATERIAL, MATERIAL_MODULE_ID);
        materialSelector.addListener(materialListener);
        musicSelector = SubModuleDataManager.getInstance(SubModule.MQQ_MUSIC, MUSIC_MODULE_ID);
        musicSelector.addListener(musicListener);
    }

    /**
     * Only onNewCountChanged does anything. A JALROTRO_MUSIC category sets KEY_MUSIC_HASNEW and
     * any other sets KEY_MATERIAL_HASNEW, both to true whatever the count. The remaining callbacks
     * do nothing, and the two boolean hooks return false.
     */
    class MaterialListener implements MaterialDataManager.MaterialDataCallback {

        @Override
        public void onLoadError(int errorCode) {

        }

        @Override
        public void onNewCountChanged(Category category, int count) {
            if (category.getCategoryId() == Category.JALROTRO_MUSIC.getCategoryId()) {
                PreferenceUtils.putBoolean(ActivityJalroTroAnalyze.this, "KEY_MUSIC_HASNEW", true);
            } else {
                PreferenceUtils.putBoolean(ActivityJalroTroAnalyze.this, "KEY_MATERIAL_HASNEW", true);
            }
        }

        @Override
        public void onSingleMaterialRefreshed(long categoryId, int groupId, int childId, @NonNull MaterialEntity entity) {

        }

        @Override
        public void onMaterialRemoved(long categoryId, int groupId, int childId, @NonNull MaterialEntity entity) {

        }

        @Override
        public boolean onCategoryDataChanged(boolean isDownload, long subCategoryId, List<SubCategoryEntity> newSubCategories) {
            return false;
        }

        @Override
        public void onDataLoaded(boolean needOpenDefaultTab) {

        }

        @Override
        public void onMaterialDownloaded(long categoryId, MaterialEntity materialEntity) {

        }

        @Override
        public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategoryList) {

        }

        @Override
        public void onSubCategoryInserted(long categoryId, long subCategoryId, int count, SubCategoryEntity entity) {

        }

        @Override
        public boolean isLoadingBlocked(boolean isOldPannel) {
            return false;
        }

        @Override
        public void onMaterialInserted(long categoryId, int groupId, int childId, @NonNull MaterialEntity entity) {

        }

        @Override
        public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int count, SubCategoryEntity entity) {
        }

        @Override
        public void onSubCategoryUpdated(long categoryId, long subCategoryId, int count, SubCategoryEntity entity) {
        }
    }

    @Override
    protected void onDestroy() {
        // Listener removal always runs; stopping the animation runs only if startLoading set
        // lottieView. Exceptions are swallowed so destruction continues.
        try {
            if (materialSelector != null) {
                materialSelector.removeListener(materialListener);
            }

            if (musicSelector != null) {
                musicSelector.removeListener(musicListener);
            }
            if (lottieView != null) {
                lottieView.cancelAnimation();
            }
        } catch (Exception e) {
            // cleanup failures are ignored
        }
        // Called outside the try, so the network client is cancelled even if listener removal
        // throws.
        JalroTroNetwork.getInstance().cancel();
        super.onDestroy();
    }

    /**
     * Album-source entry point. KEY_FROM_TYPE 2 makes onCreate decode KEY_IMG_PATH with Glide, and
     * with no TempFaceBean extra the analysis gets null for it.
     */
    @ExportedMethod
    public static void startActivityJalroTroAnalyze(Activity activity, String imgPath) {
        Intent intent = new Intent(activity, ActivityJalroTroAnalyze.class);
        intent.putExtra("KEY_IMG_PATH", imgPath);
        intent.putExtra("KEY_FROM_TYPE", 2);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
