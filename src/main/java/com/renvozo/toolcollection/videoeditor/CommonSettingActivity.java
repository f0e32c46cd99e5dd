/*
 * Backs the general settings screen: three switches, the save-path row, the camera settings entry
 * and a hidden picture-quality row. onCreate loads each switch from CameraSettings or
 * DownloadManager and wires the listeners; tapping a row flips its switch, and onCheckedChanged
 * writes the new value back to the same store. The save-path chooser returns through
 * onActivityResult, which re-reads the path from AppConfig. onDestroy reports the current settings
 * as one analytics event.
 */
package com.renvozo.toolcollection.videoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ViewAnimUtils;

import app.camera.settings.CameraSettings;
import app.material.feedback.TipBar;
import clickutil.RapidActionGuard;
import notch.ActivityCallbacks;
import toast.ToastUtil;

import java.util.HashMap;

public class CommonSettingActivity extends PermissionCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CentralController, ActivityCallbacks {
    /**
     * Request codes for the save-path screen and for camera calibration; onActivityResult branches
     * on them.
     */
    private static final int REQ_SELECT_SAVE_PATH = 281;
    private static final int REQ_CAMERACALIBRATEACTIVITY = 101;

    private SwitchCompat autoSaveSwitch;
    private SwitchCompat noWifiDownloadSwitch;
    private SwitchCompat wifiFastUploadSwitch;

    private TextView savePathView;
    private TextView picQualityView;
    private String savePath;
    private TipBar statePromptHelper;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the save directory from AppConfig and shows it; called at the end of onCreate, after
     * savePathView is bound.
     */
    private void initData() {
        savePath = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
        savePathView.setText(savePath);
    }

    /**
     * Starts the screen with a plain explicit intent and no extra flags.
     */
    public static void start(Context context){
        Intent intent =new Intent(context,CommonSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns the handler bound to the main looper, created with the activity.
     */
    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The save path is re-read whatever the result code, so a cancelled chooser just shows the
        // unchanged value.
        if(requestCode == REQ_SELECT_SAVE_PATH){
            savePath = AppConfig.getInstance().getSaveDirectory(this);
            savePathView.setText(savePath);
        }else if (requestCode==REQ_CAMERACALIBRATEACTIVITY){
            //摄像头校正返回结果
            if (resultCode== Activity.RESULT_OK){
                ToastUtil.showResToast(R.string.setting__camera_direction_correct_sucessed);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch persists at once: auto-save and fast upload go to CameraSettings, the
        // download switch to DownloadManager. Only the auto-save switch shows a tip bar, with on
        // or off text.
        int id = buttonView.getId();
        if (id == R.id.togbtn_auto_save) {
            CameraSettings.saveDeployedVideo.setValue(isChecked);
            int resIdHint = isChecked ? R.string.meitu_app__setting_save_upload_media_tips_on : R.string.meitu_app__setting_save_upload_media_tips_off;
            statePromptHelper.show(resIdHint);
        } else if (id == R.id.togbtn_no_wifi_download) {
            DownloadManager.getInstance(getApplicationContext()).set4GDownloadEnableMemoryAndSP(this, isChecked);
        } else if (id == R.id.wifi_fast_upload_switch) {
            CameraSettings.wifiFastUpload.setValue(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // When RapidActionGuard reports a rapid tap, the click is dropped before any branch runs.
        if (RapidActionGuard.isRapidTap()) return;
        int id = v.getId();

        Intent intent = new Intent();
        Toast toast;
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.st_img_quality) {
            toast = Toast.makeText(this, "not do it", Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            // From here id is reassigned to each row id in turn and compared with the clicked
            // view's id; a view matching none of them does nothing.
            id = R.id.rl_auto_save;
            if (id == v.getId()) {
                // Flipping the switch triggers onCheckedChanged, which saves the value, so a row
                // tap and a switch tap share one path.
                autoSaveSwitch.setChecked(!autoSaveSwitch.isChecked());
            } else {
                id = R.id.rl_camera_setting;
                if (id == v.getId()) {
                    // Opens the camera settings screen by action, limited to this app's package by
                    // setPackage.
                    intent.setAction("com.renvozo.app.meitucamera.ActivityCameraSetting");
                    intent.setPackage(BaseApplication.getApplication().getPackageName());
                    startActivity(intent);
                } else {
                    id = R.id.ll_no_wifi_download;
                    if (id == v.getId()) {
                        noWifiDownloadSwitch.setChecked(!noWifiDownloadSwitch.isChecked());
                    } else {
                        id = R.id.ll_wifi_fast_upload;
                        if (id == v.getId()) {
                            wifiFastUploadSwitch.toggle();
                        } else {
                            id = R.id.st_choose_savepath;
                            if (id == v.getId()) {
                                // On Android 10 (API 29) and above the path cannot be changed
                                // here: a toast is shown and no screen starts.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                    Toast.makeText(this, "Sorry, Android 10 and up not support change save path.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The current path goes along under "curPath"; the new one is read
                                // back from AppConfig in onActivityResult.
                                Intent ssIntent = new Intent(this, SavePathSettingActivity.class);
                                ssIntent.putExtra("curPath", savePath);
                                startActivityForResult(ssIntent, REQ_SELECT_SAVE_PATH);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.meitu_app__activity_common_setting);
        statePromptHelper = new TipBar(this, R.id.state_prompt);
        autoSaveSwitch = findViewById(R.id.togbtn_auto_save);
        // The auto-save switch is set before its listener is attached, so loading the stored value
        // shows no tip.
        autoSaveSwitch.setChecked(CameraSettings.saveDeployedVideo.getValue());
        autoSaveSwitch.setOnCheckedChangeListener(this);
        noWifiDownloadSwitch = findViewById(R.id.togbtn_no_wifi_download);
        // The other two switches get their listener first, so the setChecked calls below run
        // onCheckedChanged when the stored value differs from the layout default, writing that
        // same value back.
        noWifiDownloadSwitch.setOnCheckedChangeListener(this);
        DownloadManager manager = DownloadManager.getInstance(getApplicationContext());
        boolean can4gDownload = manager.can4GDownloadSP(this);
        noWifiDownloadSwitch.setChecked(can4gDownload);
        wifiFastUploadSwitch = findViewById(R.id.wifi_fast_upload_switch);
        wifiFastUploadSwitch.setOnCheckedChangeListener(this);
        wifiFastUploadSwitch.setChecked(CameraSettings.wifiFastUpload.getValue());
        TextView title = findViewById(R.id.tv_toolbar_title);
        title.setText(R.string.meitu_app__common_setting);
        findViewById(R.id.btn_back).setOnClickListener(this);
        View stChooseQuality = findViewById(R.id.st_img_quality);
        // The picture-quality row is hidden but keeps its click listener, which shows only a short
        // toast.
        ViewAnimUtils.setGone(stChooseQuality);
        stChooseQuality.setOnClickListener(this);

        // 相机设置项
        findViewById(R.id.rl_camera_setting).setOnClickListener(this);

        findViewById(R.id.st_choose_savepath).setOnClickListener(this);
        savePathView = findViewById(R.id.tvw_pic_savepath);
        picQualityView = findViewById(R.id.tv_pic_quality);
        findViewById(R.id.rl_auto_save).setOnClickListener(this);
        findViewById(R.id.ll_no_wifi_download).setOnClickListener(this);
        findViewById(R.id.ll_wifi_fast_upload).setOnClickListener(this);
        // When testing is not enabled in AppConfig, the auto-save, mobile-data download and
        // fast-upload rows are hidden along with their dividers and description, though their
        // switches are still loaded above.
        if (!AppConfig.isTestingEnabled()) {
            findViewById(R.id.rl_auto_save).setVisibility(View.GONE);
            findViewById(R.id.v_line_community_1).setVisibility(View.GONE);
            findViewById(R.id.ll_no_wifi_download).setVisibility(View.GONE);
            findViewById(R.id.ll_wifi_fast_upload).setVisibility(View.GONE);
            findViewById(R.id.tv_wifi_des).setVisibility(View.GONE);
            findViewById(R.id.v_line_community_0).setVisibility(View.GONE);
        }
        initData();
    }

    @Override
    protected void onDestroy() {
        // Reported before super.onDestroy, while autoSaveSwitch still holds its last state.
        reportSettings();
        super.onDestroy();
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    @Override
    public void setUiDelay(long delayMillis) {

    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPicQuality(picQualityView);
    }

    private void reportSettings() {
        // Holds four entries: picture quality name, language label, auto-save state and a fixed
        // "开" for the autoplay entry.
        HashMap<String, String> params = new HashMap<>(4);
        params.put("图片画质", AppConfig.getInstance().getPicQuality().getQualityName());

        String language;
        // Maps the language code from AppConfig to a Chinese label for the report; codes 1 to 9
        // and 11 to 13 are listed, and any other code, such as 10, reports the follow-system
        // label.
        switch (AppConfig.getInstance().getAppLanguage(getApplicationContext(), false)) {
            case 1:
                language="简体中文";
                break;
            case 2:
                language="繁体中文";
                break;
            case 3:
                language="英文";
                break;
            case 4:
                language = "韩文";
                break;
            case 5:
                language = "日文";
                break;
            case 6:
                language = "泰文";
                break;
            case 7:
                language = "印尼文";
                break;
            case 8:
                language = "越南文";
                break;
            case 9:
                language = "印地文";
                break;
            case 11:
                language = "藏语";
                break;
            case 12:
                language = "西班牙语";
                break;
            case 13:
                language = "葡萄牙语";
                break;
            default:
                language = "跟随手机系统";
        }
        // 语言环境
        params.put("多语言", language);
        // 保存处理过的视频和图片
        final String stateStringValue = autoSaveSwitch.isChecked() ? "开" : "关";
        params.put("保存处理过的视频和图片", stateStringValue);
        // 非wifi下自动播放视频
        params.put("非wifi下自动播放视频", "开");
        // Sent as a single "setting_general" event.
        EventReporter.onEvent("setting_general", params);
    }

    private void refreshPicQuality(TextView mChoosePicQualityView) {
    }

}
