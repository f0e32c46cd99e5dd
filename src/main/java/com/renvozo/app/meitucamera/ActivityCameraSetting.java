/*
 * Shows camera preference switches, reads each switch's starting state from CameraSettings or
 * CameraMirrorUtil, and writes back every change the user makes, with a short tip in a TipBar.
 * onCreate hides the auto-save row, then initViews wires the switches and binds every
 * RelativeLayout row to onClick. onClick flips the row's switch, which reaches onCheckedChanged.
 * Changes are only persisted after the first onResume. Preview quality is edited in another
 * activity launched for result, and the label is refreshed on return. Leaving by back press or the
 * toolbar button reports the current settings to analytics.
 */
package com.renvozo.app.meitucamera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.camera.settings.CameraFeatures;
import app.camera.settings.CameraSettings;
import app.material.feedback.TipBar;
import app.material.observer.PrefOption;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.util.CameraMirrorUtil;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.HashMap;

import notch.ActivityCallbacks;
import toast.ToastUtil;
import logo2.LogoHelper;

/**
 * 相机设置
 */
public class ActivityCameraSetting extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, CentralController, ActivityCallbacks {

    /**
     * Returned from getUiHandler and bound to the main looper, so posted work runs on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SwitchCompat beautySwitch;
    private SwitchCompat frSwitch;
    private SwitchCompat gridLineSwitch;
    private SwitchCompat qudouSwitch;
    private SwitchCompat frontFlipSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat watermarkSwitch;
    @Nullable
    private SwitchCompat autoSaveSwitch;
    /**
     * Stays false until the first onResume, so the setChecked calls in initViews fire
     * onCheckedChanged without storing values or showing tips. It is never reset, so later changes
     * persist even while paused.
     */
    private boolean resumed = false;
    private TextView previewQualityText;

    //状态提示helper
    private TipBar statePromptHelper;

    /**
     * Set to true in onCreate before initViews runs, so the auto-save row is hidden and
     * autoSaveSwitch stays null.
     */
    private boolean autoSaveHidden = false;

    private void initViews() {
        statePromptHelper = new TipBar<>(this, R.id.state_prompt);
        frontFlipSwitch = findViewById(R.id.togbtn_front_flip_auto); //前置摄像头自动镜像开关
        // The lookup is null-checked, so a layout without this switch is tolerated.
        if (frontFlipSwitch != null) {
            // Starts from the mirror setting kept through CameraMirrorUtil rather than
            // CameraSettings.
            boolean manufaturerMirrorCorrted = CameraMirrorUtil.isFrontFlipAuto(BaseApplication.getApplication());
            frontFlipSwitch.setChecked(manufaturerMirrorCorrted);
            frontFlipSwitch.setOnCheckedChangeListener(this);
        }

        // With one camera or none there is no front camera to mirror, so both the row and its
        // divider are hidden.
        if (Camera.getNumberOfCameras() <= 1) {//没有前置摄像头则隐藏选项
            findViewById(R.id.rlayout_front_flip_auto).setVisibility(View.GONE);
            findViewById(R.id.front_flip_auto_line).setVisibility(View.GONE);
        }
        View backView = findViewById(R.id.btn_back);
        TextView title = findViewById(R.id.tv_toolbar_title);
        title.setText(getString(R.string.meitu_camera__setting_setting_camera));

        backView.setOnClickListener(this);
        //声音开关
        soundSwitch = findViewById(R.id.setting_sound);

        //美型
        beautySwitch = findViewById(R.id.togbtn_beauty);
        beautySwitch.setOnCheckedChangeListener(this);
        // The switch takes the stored value before the pref is forced to false. A stored true
        // therefore leaves a hidden, checked switch while the setting itself becomes false.
        beautySwitch.setChecked(CameraSettings.beautyShape.getBoolean());
        //屏蔽美型滤镜
        beautySwitch.setVisibility(View.GONE);
        findViewById(R.id.rl_beauty).setVisibility(View.GONE);
        findViewById(R.id.beauty_shape_divider).setVisibility(View.GONE);
        CameraSettings.beautyShape.set(PrefOption.FALSE_VALUE);

        frSwitch = findViewById(R.id.togbtn_fr);
        frSwitch.setOnCheckedChangeListener(this);
        frSwitch.setChecked(CameraSettings.cameraFr.getBoolean());
        //　网格线开关
        gridLineSwitch = findViewById(R.id.togbtn_grid_line);
        gridLineSwitch.setOnCheckedChangeListener(this);
        gridLineSwitch.setChecked(CameraSettings.gridLine.getBoolean());

        //祛斑祛痘
        qudouSwitch = findViewById(R.id.togbtn_qudou);
        qudouSwitch.setOnCheckedChangeListener(this);
        qudouSwitch.setChecked(CameraSettings.removeAcne.getBoolean());
        //拍照声音
        soundSwitch.setOnCheckedChangeListener(this);
        // The sound switch is inverted: checked means the stored shutterSound value is false.
        soundSwitch.setChecked(!CameraSettings.shutterSound.getBoolean());

        // When the logo can be used, the watermark row is hidden and watermarkSwitch is never
        // looked up, so it stays null.
        if (LogoHelper.canUseLogo()) {
            findViewById(R.id.rl_auto_add_presented_watermark).setVisibility(View.GONE);
            findViewById(R.id.v_watermark_cut_line).setVisibility(View.GONE);
        } else {
            watermarkSwitch = findViewById(R.id.toggle_btn_auto_add_watermark);
            watermarkSwitch.setOnCheckedChangeListener(this);
            watermarkSwitch.setChecked(CameraSettings.arWatermarkEnabled.getBoolean());
        }

        if (autoSaveHidden) {//隐藏自动保存原图配置项
            findViewById(R.id.rl_auto_save_to_album).setVisibility(View.GONE);
            findViewById(R.id.auto_save_divider).setVisibility(View.GONE);
        } else { //不隐藏的，根据选择，显示配置项
            //是否自动保存到相册
            autoSaveSwitch = findViewById(R.id.togbtn_auto_save_to_album);
            autoSaveSwitch.setOnCheckedChangeListener(this);
            autoSaveSwitch.setChecked(CameraSettings.saveOriginalPicture.getBoolean());
        }

        //给所有RelativeLayout统一设置OnClickListener
        bindClickListeners((ViewGroup) getWindow().getDecorView());

        previewQualityText = findViewById(R.id.tv_preview_quality);

        // The preview quality row is only made visible here; otherwise its layout default applies.
        if (CameraFeatures.isMarshmallowHighRes()) {
            findViewById(R.id.preview_quality_ll).setVisibility(View.VISIBLE);
        }
        updatePreviewQualityText();

        // Request code 2 is the one onActivityResult matches to refresh the quality label.
        findViewById(R.id.rl_preview_quality).setOnClickListener(view -> openPreviewQualitySetting(view));
    }

    //打开预览画质设置
    private void openPreviewQualitySetting(View view) {
        Intent intent = new Intent();
        intent.setClass(this, PreviewQualitySettingActivity.class);
        startActivityForResult(intent, 2);
    }

    private void updatePreviewQualityText() {
        // A stored value of 1 shows the higher-quality label; any other value, including 0, shows
        // the normal one.
        int qualitySetting = CameraSettings.flashModeSetting.getInt();
        if (1 == qualitySetting) {
            previewQualityText.setText(R.string.setting_quality_higher);
        } else {
            previewQualityText.setText(R.string.setting_quality_normal);
        }
    }

    /**
     * 递归为所有RelativeLayout注册OnClickListener
     */
    private void bindClickListeners(ViewGroup viewGroup) {
        // A RelativeLayout gets the listener and is not searched further, so a RelativeLayout
        // nested inside another never gets its own listener.
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof RelativeLayout) {
                childAt.setOnClickListener(this);
            } else if (childAt instanceof ViewGroup) {
                bindClickListeners((ViewGroup) childAt);
            }
        }
    }

    private void reportSettingsEvent() {
        // Values are read from storage rather than from the switches, so they reflect what was
        // actually persisted.
        final HashMap<String, String> eventMap = new HashMap<>(8);

        boolean isAutoAddWatermark = CameraSettings.arWatermarkEnabled.getBoolean();
        eventMap.put("自动添加水印", isAutoAddWatermark ? "开" : "关");

        boolean isRemoveAcne = CameraSettings.removeAcne.getBoolean();
        eventMap.put("祛斑祛痘", isRemoveAcne ? "开" : "关");

        boolean isFrontFlipAuto = CameraMirrorUtil.isFrontFlipAuto(BaseApplication.getApplication());
        eventMap.put("前置摄像头自动镜像", isFrontFlipAuto ? "开" : "关");

        boolean isSoundOff = CameraSettings.shutterSound.getBoolean();
        // Inverted like the switch: a true shutterSound value is reported as off.
        eventMap.put("自动关闭拍照声音", isSoundOff ? "关" : "开");

        // Matches initViews: the auto-save entry is left out when its row is hidden.
        if (!autoSaveHidden) {
            boolean isSaveAlbum = CameraSettings.saveOriginalPicture.getBoolean();
            eventMap.put("自动保存原图", isSaveAlbum ? "开" : "关");
        }

        // The quality entry is added only when the quality row can be shown, mapping 1 to high
        // definition and anything else to normal.
        if (CameraFeatures.isMarshmallowHighRes()) {
            int qualitySetting = CameraSettings.flashModeSetting.getInt();
            eventMap.put("画质设置", (1 == qualitySetting) ? "高清" : "普通");
        }

        String event;
        Intent intent = getIntent();
        boolean isFromCameraPreview = false;
        if (intent != null) {
            isFromCameraPreview = intent.getBooleanExtra("extra_enter_camera_setting_from_camera_preview", false);
        }
        // The event name separates entry from the camera preview, flagged by an intent extra that
        // defaults to false, from every other entry.
        if (isFromCameraPreview) {
            event = "camera_setting";
        } else {
            event = "setting_filter";
        }
        EventReporter.onEvent(event, eventMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated switches pick it up.
        if (AppConfig.isTestingEnabled()) {
            setTheme(R.style.community_switch_compat_theme);
        }

        autoSaveHidden = true;
        setContentView(R.layout.meitu_camera__activity_setting);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 with RESULT_OK shows the direction-correction success toast.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            ToastUtil.showResToast(R.string.setting__camera_direction_correct_sucessed);
        }

        // Any result for code 2, including a cancel, refreshes the label from storage.
        if (requestCode == 2) { //预览画质设置返回
            updatePreviewQualityText();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void runOnUi(Runnable runnable) {
    }

    @Override
    public Handler getUiHandler() {
        return mainHandler;
    }

    @Override
    public void setUiEnabled(boolean enabled) {
    }

    @Override
    public void setUiDelay(long delayMillis) {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Reports before finishing, the same as the toolbar back button in onClick.
        reportSettingsEvent();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores changes made before the first onResume, which includes the initial setChecked
        // calls from initViews.
        if (!resumed) {
            return;
        }

        int id = buttonView.getId();
        if (id == R.id.setting_sound) {
            // Stored inverted: checking the sound switch sets shutterSound to false.
            CameraSettings.shutterSound.set(!isChecked);
            // Only turning the switch on shows the extra toast.
            if (isChecked) {
		        ToastUtil.showResToast(R.string.meitu_camera__setting_mute_function_may_invalid_in_some_models);
            }
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_camera_shutter_tips_off : R.string.meitu_camera__setting_camera_shutter_tips_on);
        } else if (id == R.id.togbtn_fr) {
            CameraSettings.cameraFr.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_fr_tips_on : R.string.meitu_camera__setting_fr_tips_off);
        } else if (id == R.id.togbtn_beauty) {
            CameraSettings.beautyShape.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_smart_beautify_tips_on : R.string.meitu_camera__setting_smart_beautify_tips_off);
        } else if (id == R.id.togbtn_qudou) {
            CameraSettings.removeAcne.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_remove_beverage_tips_on : R.string.meitu_camera__setting_remove_beverage_tips_off);
        } else if (id == R.id.togbtn_front_flip_auto) {
            CameraMirrorUtil.setFrontFlipAuto(BaseApplication.getApplication(), isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_camera_front_mirror_tips_off : R.string.meitu_camera__setting_camera_front_mirror_tips_on);
        } else if (id == R.id.togbtn_auto_save_to_album) {
            CameraSettings.saveOriginalPicture.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_save_original_photo_tips_off : R.string.meitu_camera__setting_save_original_photo_tips_on);
        } else if (id == R.id.toggle_btn_auto_add_watermark) {
            CameraSettings.arWatermarkEnabled.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera__setting_water_mark_tips_on : R.string.meitu_camera__setting_water_mark_tips_off);
        } else if (id == R.id.togbtn_grid_line) {
            CameraSettings.gridLine.set(isChecked);
            statePromptHelper.show(isChecked ? R.string.meitu_camera_setting_grid_line_tips_on : R.string.meitu_camera_setting_grid_line_tips_off);
        }
    }

    /**
     * Each row click flips its switch. setChecked then calls onCheckedChanged, which stores the
     * value and shows the tip, so persistence happens in one place.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            reportSettingsEvent();
            finish();
        }

        /** compatswitch 点击事件 */
        else if (id == R.id.rl_beauty) {
            if (beautySwitch.isChecked()) {
                beautySwitch.setChecked(false);
            } else {
                beautySwitch.setChecked(true);
            }
        } else if (id == R.id.rl_fr) {
            if (frSwitch.isChecked()) {
                frSwitch.setChecked(false);
            } else {
                frSwitch.setChecked(true);
            }
        } else if (id == R.id.rlayout_grid_line) {
            if (gridLineSwitch.isChecked()) {
                gridLineSwitch.setChecked(false);
            } else {
                gridLineSwitch.setChecked(true);
            }
        } else if (id == R.id.rl_qudou) {
            if (qudouSwitch.isChecked()) {
                qudouSwitch.setChecked(false);
            } else {
                qudouSwitch.setChecked(true);
            }
        } else if (id == R.id.rl_sound) {
            if (soundSwitch.isChecked()) {
                soundSwitch.setChecked(false);
            } else {
                soundSwitch.setChecked(true);
            }
        } else if (id == R.id.rl_auto_add_presented_watermark) {
            if (watermarkSwitch.isChecked()) {
                watermarkSwitch.setChecked(false);
            } else {
                watermarkSwitch.setChecked(true);
            }
        } else if (id == R.id.rl_auto_save_to_album) {
            // Null-guarded because autoSaveSwitch is only found when the auto-save row is shown.
            if (autoSaveSwitch != null) {
                if (autoSaveSwitch.isChecked()) {
                    autoSaveSwitch.setChecked(false);
                } else {
                    autoSaveSwitch.setChecked(true);
                }
            }
        } else if (id == R.id.rlayout_front_flip_auto) {
            if (frontFlipSwitch.isChecked()) {
                frontFlipSwitch.setChecked(false);
            } else {
                frontFlipSwitch.setChecked(true);
            }
        }
    }
}
