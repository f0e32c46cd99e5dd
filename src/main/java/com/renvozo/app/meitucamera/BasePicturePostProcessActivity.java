/*
 * Reads two Parcelable extras from the launching Intent and falls back to defaults when they are
 * missing. It also gives hooks a subclass can override, which here return null, return false or do
 * nothing.
 */
package com.renvozo.app.meitucamera;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.meitupic.camera.BaseIntentExtra;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;

import app.picture.preview.PicturePreviewController;

public class BasePicturePostProcessActivity extends BaseActivity {
    @NonNull
    public final CameraConfiguration getCameraConfiguration() {
        // The Intent is read again on each call and nothing is cached, so a missing extra yields a
        // new default configuration every time, which keeps the @NonNull result valid.
        CameraConfiguration cameraConfiguration = (CameraConfiguration) getIntent().getParcelableExtra("extra_camera_configuration");
        if (cameraConfiguration == null) {
            cameraConfiguration = CameraConfiguration.Builder.createDefault().build();
        }

        return cameraConfiguration;
    }

    //region Intent extra
    public BaseIntentExtra getPostProcessExtra() {
        Parcelable extra = getIntent().getParcelableExtra("PostProcessIntentExtra");

        // A null extra, or any extra under this key that is not a PostProcessIntentExtra, falls
        // back to PostProcessIntentExtra.getDefault().
        return extra instanceof PostProcessIntentExtra ? (BaseIntentExtra) extra : PostProcessIntentExtra.getDefault();
    }
    //endregion

    public PicturePreviewController getPostProcessController() {
        return null;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    public void onPostProcessReady() {
    }

    public void onPostProcessStep(int step) {
    }

    public boolean shouldShowSave() {
        return false;
    }

    public BaseFaceFragment getCaptureController() {
        return null;
    }
}
