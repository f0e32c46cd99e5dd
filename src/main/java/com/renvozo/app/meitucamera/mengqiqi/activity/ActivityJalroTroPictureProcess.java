/*
 * Shows the first uploaded photo, decoded from Base64, while downloading the zip resource named in
 * the upload parameters, and opens the camera preview once that resource is ready.
 * DownloadRetryHandler runs the downloads: message 101 starts an attempt and message 102 re-runs
 * the readiness check. DownloadCallback reports each result back, and both share this activity's
 * isDataReady, isWaiting and retryCount fields and its loading dialog. Tapping the action button
 * saves the photo on a background thread and then runs the readiness check on the UI thread. A
 * finished download only dismisses the dialog and continues by itself after resetDownloadState has
 * set isWaiting to false.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import config.FeatureConfig;
import dialog.FaceQLoadingDialogFragment;
import app.jalrotro.MengFaceApi;
import app.material.MaterialDataManager;
import utils.NetworkUtils;
import app.prefs.PreferenceUtils;
import processing.BitmapProcessor;
import app.material.feedback.TipBar;
import app.router.model.RedirectInfo;
import app.media.MediaScanner;
import app.camera.settings.CameraSettings;
import app.async.BackgroundExecutor;
import app.async.CameraLauncher;

import com.renvozo.app.meitucamera.BasePicturePostProcessActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.FaceUploadBean;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.redirect.RedirectMaterialControl;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ActivityUtils;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import toast.ToastUtil;
import ui.BitmapUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 照片处理页
 */
@SuppressLint("HandlerLeak")
public class ActivityJalroTroPictureProcess extends BasePicturePostProcessActivity implements CentralController {
    /**
     * 素材模块标识符
     */
    public static final String materialModuleId = String.valueOf(SubModule.MQQ_MATERIAL.getSubModuleId());
    /**
     * Data manager for the material sub-module; materialListener is added to it in onCreate and
     * removed in onDestroy.
     */
    private SubModuleDataManager materialSelector;
    /**
     * 音乐模块标识符
     */
    public static final String musicModuleId = String.valueOf(SubModule.MQQ_MUSIC.getSubModuleId());
    /**
     * Data manager for the music sub-module, paired with musicListener in the same way.
     */
    private SubModuleDataManager musicSelector;
    /**
     * 状态提示
     */
    private TipBar<ActivityJalroTroPictureProcess> statePrompt;
    /**
     * 加载弹窗
     */
    FaceQLoadingDialogFragment loadingDialog2;
    /**
     * 页面是否已停止标识
     */
    private boolean isStopped;
    /**
     * 数据包模型是否准备完毕标识
     */
    boolean isDataReady = false;
    /**
     * 是否等待下载任务完毕标识
     */
    boolean isWaiting = true;
    /**
     * 下载重试最大次数
     */
    private final int maxRetry = 5;
    /**
     * 下载失败重试的延时时间
     */
    private final int retryDelayMs = 500;
    /**
     * 下载重试次数
     */
    int retryCount = 0;
    /**
     * One listener instance per selector, so each can be removed from its own manager in
     * onDestroy; both behave the same.
     */
    MaterialListener materialListener = new MaterialListener();
    MaterialListener musicListener = new MaterialListener();

    /**
     * 下载重试处理器，负责重试下载及关闭 loadingDialog.
     */
    Handler handler;

    /**
     * Everything after setContentView depends on the shared upload bean; when it is null the
     * method returns early, so the image, list, buttons, loading dialog and selector listeners are
     * never set up, though the handler already exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStopped = false;
        // The handler is created before any view, but the message it posts is handled only after
        // onCreate returns, because it goes through this thread's message queue.
        initHandler();
        setContentView(R.layout.meitu_camera__activity_meng_picture_process);
        ImageView imageView = findViewById(R.id.imageView);
        FaceUploadBean uploadBean = JalroTroConstant.uploadBean;
        if (uploadBean == null) {
            return;
        }
        // Needs at least one media entry; only the first one is decoded and shown.
        imageView.setImageBitmap(decodeBase64Bitmap(uploadBean.getMedia_info_list().get(0).getMedia_data()));
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        // The adapter always reports two rows, each inflated from the style item layout.
        ActivityJalroTroPictureProcess.StyleAdapter styleAdapter = new ActivityJalroTroPictureProcess.StyleAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(styleAdapter);
        statePrompt = new TipBar<>(this, R.id.state_prompt, false);
        ((TextView) findViewById(R.id.button_take_action)).setOnClickListener(each -> onTakeActionClick(each));
        findViewById(R.id.imageButton_save).setOnClickListener(each -> onSaveClick(each));
        findViewById(R.id.button_back).setOnClickListener(each->onBackClick(each));

        // Created once and reused: launchCameraIfReady shows it, and the download callbacks, the
        // retry handler and dismissLoadingDialog dismiss it only while it is added.
        loadingDialog2 = FaceQLoadingDialogFragment.newInstance();
        materialSelector = SubModuleDataManager.getInstance(SubModule.MQQ_MATERIAL, materialModuleId);
        // Listeners added here are removed in onDestroy, so neither stays registered on its
        // selector after the page is destroyed.
        materialSelector.addListener(materialListener);
        musicSelector = SubModuleDataManager.getInstance(SubModule.MQQ_MUSIC, musicModuleId);
        musicSelector.addListener(musicListener);
        HashMap<String, String> map = new HashMap<>();
        map.put("效果", JalroTroConstant.invalidId + "");
        map.put("子分类", JalroTroConstant.maxCount + "");
        map.put("分类", JalroTroConstant.defaultModeId + "");
        EventReporter.onEvent("zaldemex_effectshow", map);


        //带有分类和素材时，设置跳转素材中心的重定向信息（仅素材，不带音乐）
        if (categoryId != 0L && materialIds != null && materialIds.length > 0) {
            RedirectInfo redirectInfo = new RedirectInfo();
            redirectInfo.protocol = "exampleapp://sketchselfie";
            redirectInfo.modularId =SubModule.MQQ_MATERIAL.getModuleId();
            redirectInfo.subModuleId =SubModule.MQQ_MATERIAL.getSubModuleId();
            redirectInfo.categoryId =categoryId;
            redirectInfo.materialIds =materialIds;
            RedirectMaterialControl.getInstance().redirect(redirectInfo);
        }
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        // Posting 101 makes DownloadRetryHandler start the first download attempt with retryCount
        // at 0.
        handler = new DownloadRetryHandler(this);
        handler.sendEmptyMessage(101);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Clearing the queue stops pending retries (101) and delayed re-checks (102) from
            // running after destroy; the null field also makes showStatePrompt skip scheduling.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (materialSelector != null) {
            materialSelector.removeListener(materialListener);
        }
        if (musicSelector != null) {
            musicSelector.removeListener(musicListener);
        }
        super.onDestroy();
    }

    /**
     * 页面已停止时拦截按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Between onStop or onSaveInstanceState and the next onStart or onResume, every key is
        // consumed and none reaches the framework.
        if (!isStopped) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart and onResume, which clear the flag, so isStopped is true only while
        // the page is stopped or its state has been saved.
        isStopped = true;
    }

    @Override
    public void onBackPressed() {
        // The cancel event below is reported on every back press, even while the page is stopped
        // and back does nothing.
        if (!isStopped) {
            super.onBackPressed();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("失败原因", "取消请求");
        EventReporter.onEvent("zaldemex_animedatamodelfail", map);
    }

    /**
     * 在UI线程检查数据并跳转相机
     */
    final void runCheckOnUiThread() {
        // Called from the background save thread and from handler message 102, so the check is
        // posted through securelyRunOnUiThread.
        securelyRunOnUiThread(() -> launchCameraIfReady());
    }

    /**
     * 数据已准备好则跳转相机，否则重新下载
     */
    private void launchCameraIfReady() {
        // The check does nothing when this activity is not on top, for example when it runs after
        // another page has opened.
        if (!ActivityUtils.isTopActivity(this, getComponentName().getClassName())) {
            return;
        }
        JalroTroHelper.clearBackgroundPath();
        // Both conditions must hold: the resource has been downloaded and the retry budget is not
        // used up. Otherwise, with a network, the state is reset so that the next success
        // continues by itself, the dialog is shown, and a new attempt starts at retryCount 0.
        if (retryCount < maxRetry && isDataReady) {
            Intent intent = CameraLauncher.buildJalroTroPreviewIntent(null);
            if (intent != null) {
                if (getIntent() != null) {
                    // Passes on the category id and material ids this page received; a missing
                    // category id becomes 0.
                    intent.putExtra("extra_function_on_category_id",
                            getIntent().getLongExtra("extra_function_on_category_id", 0L));
                    intent.putExtra("extra_function_material_ids",
                            getIntent().getLongArrayExtra("extra_function_material_ids"));
                }
                // 4:3 比例
                CameraSettings.ratioConfig.setValue(1.3333334F);
                startActivity(intent);
                // Zero animation resources switch off the transition.
                overridePendingTransition(0, 0);
            }
        } else if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            resetDownloadState();
            loadingDialog2.show(getSupportFragmentManager(), "FaceQLoadingDialogFragment");
            handler.sendEmptyMessage(101);
        } else {
            // Without a network nothing is retried; the user only sees the error toast.
            ToastUtil.showResToast(R.string.meitu_camera__jalrotro_net_error);
        }
    }

    private void onTakeActionClick(View view) {
        saveInBackground();
        EventReporter.onEvent("zaldemex_animenextclick");
    }

    private static void onSaveClick(View view) {
    }

    private void onBackClick(View view) {
        finish();
    }

    private static void notifyImageSaved(String path) {
        MediaScanner.scanFile(path, BaseApplication.getApplication());
    }

    /**
     * 保存动漫化结果图片
     */
    private void saveResult() {
        // Runs on the BackgroundExecutor thread, so UI work below goes through runOnUiThread or
        // runCheckOnUiThread; the upload bean must still hold a media entry.
        String mediaData = JalroTroConstant.uploadBean.getMedia_info_list().get(0).getMedia_data();
        new BitmapProcessor();
        Bitmap bitmap = decodeBase64Bitmap(mediaData);
        // The bitmap goes through BitmapProcessor only when the feature flag is on; otherwise the
        // decoded upload is saved unchanged.
        if (FeatureConfig.isEnabled()) {
            BitmapProcessor.process(bitmap);
        }
        String dir = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication()) + "/";
        // For example, save directory /d and a clock reading of 1234 give /d/1234.jpg.
        String path = dir + System.currentTimeMillis() + ".jpg";
        if (BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG)) {
            // The media scan is posted to the UI thread and only after the JPEG was written.
            runOnUiThread(() -> notifyImageSaved(path));
        }
        // The camera check runs whether or not the save succeeded.
        runCheckOnUiThread();
        MengFaceApi.fetchCloudEffectCounts();
        EventReporter.onEvent("zaldemex_animesaveclick");
        HashMap<String, String> map = new HashMap<>();
        map.put("保存效果", JalroTroConstant.invalidId + "");
        map.put("子分类", JalroTroConstant.maxCount + "");
        map.put("分类", JalroTroConstant.defaultModeId + "");
        map.put("来源", JalroTroConstant.cameraCategoryName);
        map.put("人脸数", "1");
        EventReporter.onEvent("zaldemex_filterphoto", map);
        setUiEnabled(false);
    }

    /**
     * 重置下载状态
     */
    private void resetDownloadState() {
        // With isWaiting false, the next DownloadCallback success dismisses the dialog and runs
        // the check again; resetting retryCount gives back the full five attempts.
        isWaiting = false;
        isDataReady = false;
        retryCount = 0;
    }

    private void saveInBackground() {
        setUiEnabled(true);
        // saveResult runs on the executor thread, not on the UI thread.
        BackgroundExecutor.execute(() -> saveResult());
    }

    public boolean isActivityAlive() {
        // Guards every dialog dismissal, so a finishing or destroyed activity is left alone.
        return !isDestroyed() && !isFinishing();
    }

    public void dismissLoadingDialog() {
        // Setting isWaiting first means later download successes only mark the data ready and
        // leave navigation to the next explicit check.
        isWaiting = true;
        if (isActivityAlive()) {
            if (loadingDialog2 != null && loadingDialog2.isAdded()) {
                loadingDialog2.dismiss();
            }
        }
    }

    public Bitmap decodeBase64Bitmap(String base64) {
        // Uses DEFAULT Base64 decoding; BitmapFactory returns null when the bytes are not an
        // image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void showStatePrompt(int resId) {
        TipBar<ActivityJalroTroPictureProcess> prompt = statePrompt;
        if (prompt != null) {
            // The tip shows for 2000 ms and message 102 is sent after the same 2000 ms, so the
            // camera check runs as the prompt's display time ends.
            prompt.showResource(resId, 2000L);
            Handler handler = this.handler;
            if (handler != null) {
                handler.sendMessageDelayed(Message.obtain(handler, 102), 2000L);
            }
        }
    }

    @Override
    public void setUiDelay(long duration) {
    }

    @Override
    public void setUiEnabled(boolean show) {
    }

    @Override
    public void runOnUi(Runnable runnable) {
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    /**
     * material 后台下载相关监听
     */
    class MaterialListener implements MaterialDataManager.MaterialDataCallback {

        @Override
        public boolean isLoadingBlocked(boolean isLoadingNewMaterial) {
            return false;
        }

        @Override
        public boolean onCategoryDataChanged(boolean isInitData, long sortKey, List<SubCategoryEntity> data) {
            return false;
        }

        @Override
        public void onSubCategoriesPrepared(List<SubCategoryEntity> data) {

        }

        @Override
        public void onDataLoaded(boolean hasData) {

        }

        @Override
        public void onSubCategoryInserted(long categoryId, long sortKey, int position, SubCategoryEntity entity) {

        }

        @Override
        public void onSubCategoryUpdated(long categoryId, long sortKey, int position, SubCategoryEntity entity) {

        }

        @Override
        public void onSubCategoryNewStateChanged(long categoryId, long sortKey, int position, SubCategoryEntity entity) {

        }

        @Override
        public void onMaterialInserted(long categoryId, int position, int subPosition, @NonNull MaterialEntity
                materialEntity) {

        }

        @Override
        public void onMaterialRemoved(long categoryId, int position, int subPosition, @NonNull MaterialEntity
                materialEntity) {

        }

        @Override
        public void onMaterialDownloaded(long categoryId, MaterialEntity materialEntity) {

        }

        @Override
        public void onSingleMaterialRefreshed(long categoryId, int position, int subPosition, @NonNull MaterialEntity
                materialEntity) {

        }

        @Override
        public void onLoadError(int exception) {

        }

        @Override
        public void onNewCountChanged(Category category, int newCount) {
            // The music category sets the music "has new" flag; every other category, from either
            // selector, sets the material flag.
            if (category.getCategoryId() == Category.JALROTRO_MUSIC.getCategoryId()) {
                PreferenceUtils.putBoolean3(ActivityJalroTroPictureProcess.this, "KEY_MUSIC_HASNEW", true);
            } else {
                PreferenceUtils.putBoolean3(ActivityJalroTroPictureProcess.this, "KEY_MATERIAL_HASNEW", true);
            }
        }
    }

    /**
     * 动漫化结果处理适配器
     */
    class StyleAdapter extends RecyclerView.Adapter<ActivityJalroTroPictureProcess.StyleViewHolder> {


        @NonNull
        @Override
        public ActivityJalroTroPictureProcess.StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot set to false, because RecyclerView attaches item views
            // itself.
            return new StyleViewHolder(LayoutInflater.from(ActivityJalroTroPictureProcess.this).inflate(R.layout
                    .meitu_camera_meng_picture_post_style_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityJalroTroPictureProcess.StyleViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // A fixed count of two; onBindViewHolder leaves each inflated row unchanged.
            return 2;
        }
    }

    class StyleViewHolder extends RecyclerView.ViewHolder {
        ImageView styleImage;

        public StyleViewHolder(View itemView) {
            super(itemView);
            styleImage = itemView.findViewById(R.id.style_img);
        }
    }

}
