/*
 * Drives a camera screen with three capture modes: 0 for photo, 1 for recording with music, and 2
 * for a square-ratio recording. setMode maps a bottom-fragment tab to a mode, an aspect ratio,
 * music visibility, a record mode and the flash state. capture then either takes a photo and
 * reports an analytics event, or prepares a watermark bitmap and starts a timed recording through
 * the activity. Most calls first check that the activity is neither finishing nor destroyed.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.WatermarkDrawer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;

import app.jalrotro.fragment.JalroTroBottomFragment;
import app.jalrotro.fragment.JalroTroMaterialSelectorFragment2;

import logo2.LogoHelper;

import capture.CaptureActionListener;

public class JalroTroCameraController {
    /**
     * Recording length in milliseconds for mode 1. Mode 2 uses a fixed 5 seconds instead.
     */
    public static final long captureDelayMillis = PhotoSizeConfig.minIntervalMs;
    private ActivityCamera activity;
    private JalroTroBottomFragment cameraController;
    private Bitmap snapshotBitmap;
    private int mode = 0;
    private boolean capturing = false;
    /**
     * 1.3333334F is 4/3, the ratio that the photo and video modes set.
     */
    private float aspectRatio = 1.3333334F;

    public JalroTroCameraController(ActivityCamera activity, JalroTroBottomFragment controller) {
        this.activity = activity;
        this.cameraController = controller;
        if (this.isActivityAlive()) {
            activity.setZaldeMexEnabled(true);
        }
    }

    @NonNull
    private HashMap<String, String> getAnalyticsParams() {
        HashMap<String, String> params = getDefaultParams();
        if (this.mode == 1) {
            MaterialEntity material = cameraController.getMusicEntity();
            if (material != null) {
                long musicId = material.getMaterialId();
                // The two fixed ids are reported under the 音乐 key as labels rather than as raw
                // ids. A missing music entity gets the same label as the first id. Any other id is
                // reported as its number, so 2106000005 becomes "2106000005".
                if (musicId == 2106000000) {
                    params.put("音乐", "录音");
                } else if (musicId == 2106000001) {
                    params.put("音乐", "变声");
                } else {
                    params.put("音乐", String.valueOf(musicId));
                }
            } else {
                params.put("音乐", "录音");
            }
        }
        return params;
    }

    /**
     * Merges three setting maps in order, so a later map overwrites an earlier entry with the same
     * key. Keys from the second and third maps go through trimTrailingZeros first.
     */
    public static HashMap<String, String> getDefaultParams() {
        HashMap<String, String> params = new HashMap<>(20);
        Map<String, String> faceFeatures = JalroTroConstant.getFaceFeatureSettings();
        for (Map.Entry<String, String> entry : faceFeatures.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        Map<String, String> adjust = JalroTroConstant.getAdjustSettings();
        for (Map.Entry<String, String> entry : adjust.entrySet()) {
            params.put(JalroTroConstant.trimTrailingZeros(entry.getKey()), entry.getValue());
        }

        Map<String, String> position = JalroTroConstant.getPositionSettings();
        for (Map.Entry<String, String> entry : position.entrySet()) {
            String value = entry.getValue();
            String key = JalroTroConstant.trimTrailingZeros(entry.getKey());
            // A position value equal to the current custom background id is reported as
            // SPECIAL_MATERIAL_ID instead.
            if (value.equals(String.valueOf(CameraJalroTroMaterialEntity.getCurrentBGCustomId()))) {
                params.put(key, String.valueOf(JalroTroMaterialSelectorFragment2.SPECIAL_MATERIAL_ID));
            } else {
                params.put(key, value);
            }
        }
        // The camera direction label depends only on whether the shutter mode setting equals 1.
        params.put("摄像头方向", CameraSettings.shutterModeSetting.getValue().intValue() == 1 ? "前置" : "后置");
        params.put("风格", "" + AppConfig.retryLimit);
        return params;
    }

    private void takePhoto(long duration, int mode) {
        if (!this.isActivityAlive() || this.cameraController == null) {
            return;
        }
        // The watermark bitmap is created once from the camera input size and then reused. If the
        // size is null, no bitmap is created and none is passed on.
        if (this.snapshotBitmap == null) {
            MTCamera.CameraSize size = this.activity.getCameraInputParams();
            if (size != null) {
                this.snapshotBitmap = WatermarkDrawer.createWatermarkBitmap(this.activity, size.width, size.height);
            }
        }
        if (!this.capturing) {
            this.activity.refreshVideoCodec(StoragePaths.getVideoJalroTroDir());
            this.activity.refreshVideoState(90);
            // The position argument is 2 for mode 1 and 1 otherwise. The bitmap is passed only
            // when a logo is selected.
            if (this.snapshotBitmap != null && LogoHelper.hasLogoSelected()) {
                int pos = mode == 1 ? 2 : 1;
                this.activity.onBitmapReady(this.snapshotBitmap, pos, this.snapshotBitmap.getWidth(), this.snapshotBitmap.getHeight());
            }
            // Mode 1 resumes the music for the recording, and mode 2 turns the filter state off.
            if (mode == 1) {
                this.cameraController.resumeMusic();
            } else if (mode == 2) {
                this.activity.refreshFilterState(false);
            }
            this.activity.onRecordDuration(duration);
            this.cameraController.setRecordProgress(duration);
        } else {
            // While capturing is set, a capture only forwards a shutter press to the activity.
            this.activity.onShutterPressed();
        }
    }

    private void setNoOpCallback() {
        if (!this.isActivityAlive()) {
            return;
        }
        // The anonymous listener overrides nothing, so every callback keeps its default behaviour.
        this.activity.onMaterialPicked(new CaptureActionListener() {
        });
    }

    private void applyAspectRatio() {
        if (this.isActivityAlive()) {
            CameraSettings.ratioConfig.setValue(this.aspectRatio);
            this.activity.setCameraZoom(this.aspectRatio);
        }
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isActivityAlive() {
        return this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed();
    }

    public void capture() {
        if (!this.isActivityAlive() || this.cameraController == null) {
            return;
        }
        // Modes outside 0 to 2 do nothing. Mode 0 reports zaldemex_animetakephoto with the current
        // parameters. Modes 1 and 2 hand off to takePhoto with their durations, for example 5000
        // ms for mode 2.
        switch (this.mode) {
        case 0:
            this.activity.takeDefaultPhoto();
            EventReporter.onEvent("zaldemex_animetakephoto", getAnalyticsParams());
            break;
        case 1:
            this.setNoOpCallback();
            this.takePhoto(JalroTroCameraController.captureDelayMillis, 1);
            break;
        case 2:
            this.setNoOpCallback();
            this.takePhoto(TimeUnit.SECONDS.toMillis(5), 2);
            break;
        }
    }

    public void switchAndCapture() {
        // Photo and video modes both switch to the video tab, and the square mode switches to the
        // emoji tab. If the activity is gone, setMode does nothing and capture returns as well.
        if (this.mode == 0 || this.mode == 1) {
            this.setMode(JalroTroBottomFragment.TAB_VIDEO);
        } else {
            this.setMode(JalroTroBottomFragment.TAB_EMOJI);
        }

        this.capture();
    }

    public void onShutterClick() {
        this.capture();
    }

    /**
     * A tab matching none of the three constants leaves the mode and ratio unchanged, but the
     * material panel is still shown. Only the photo tab enables flash, and only the video tab
     * shows and resumes music.
     */
    public void setMode(int tab) {
        if (!this.isActivityAlive()) {
            return;
        }

        if (tab == JalroTroBottomFragment.TAB_PHOTO) {
            this.mode = 0;
            this.aspectRatio = 4.f / 3.f;
            this.applyAspectRatio();
            this.cameraController.setMusicVisibility(View.GONE);
            this.cameraController.setRecordMode(0);
            this.cameraController.pauseMusic();
            this.setFlashEnabled(true);
        } else if (tab == JalroTroBottomFragment.TAB_VIDEO) {
            this.mode = 1;
            this.aspectRatio = 4.0f / 3.f;
            this.applyAspectRatio();
            this.cameraController.setMusicVisibility(View.VISIBLE);
            this.cameraController.setRecordMode(1);
            this.cameraController.resumeMusic();
            this.setFlashEnabled(false);
        } else if (tab == JalroTroBottomFragment.TAB_EMOJI) {
            this.mode = 2;
            this.aspectRatio = 1.f;
            this.applyAspectRatio();
            this.cameraController.setMusicVisibility(View.GONE);
            this.cameraController.setRecordMode(3);
            this.cameraController.pauseMusic();
            this.setFlashEnabled(false);
        }

        this.cameraController.setMaterialVisibility(View.VISIBLE);
    }

    public void resetAspectRatio() {
        // Writes only the shared setting: it does not touch the activity or the aspectRatio field,
        // and it runs even when the activity is gone.
        CameraSettings.ratioConfig.setValue(4.0F / 3.0F);
    }

    public void setFlashEnabled(boolean enabled) {
        if (this.isActivityAlive()) {
            this.activity.setZaldeMexEnabled(enabled);
        }
    }
}
