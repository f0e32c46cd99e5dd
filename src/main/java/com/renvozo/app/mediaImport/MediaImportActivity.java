/*
 * Routes an imported video either straight to the editor activity or into this activity, which
 * hosts a video import fragment. dispatchImport probes the file, stores its display size on the
 * ImageInfo and, if the resolution check passes, picks the target by duration. Longer clips travel
 * as intent extras into onCreate, which builds or reuses the fragment. While alive, the activity
 * keeps immersive mode and closes when a CameraFlags event with flagOne arrives.
 */
package com.renvozo.app.mediaImport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.videoimport.VideoImportFragment;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.event.CameraFlags;
import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.meitupic.app.VideoEditConstants;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.video.util.VideoBean;

import video.flashback.VideoInfoProbe;

import org.greenrobot.eventbus.ThreadMode;

import events.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;

public class MediaImportActivity extends FragmentActivity {
    public static final int NONE = 0;
    private VideoImportFragment videoImportFragment;
    private boolean immersiveEnabled;
    /**
     * Filled from the intent in onCreate, so it holds whatever configuration the launching intent
     * carried.
     */
    @NonNull
    private CameraConfiguration cameraConfiguration;

    /**
     * Returns 2 without starting anything when the probed video fails the maximum resolution
     * check, otherwise returns 1 after starting an activity. Example: if maxDuration were 60000
     * ms, a 60500 ms clip is below 61000 and goes straight to LormeRixActivity, while a 61000 ms
     * clip opens this activity instead.
     */
    public static int dispatchImport(Activity context, @NonNull CameraConfiguration cameraConfiguration, ImageInfo imageInfo) {
        final String imagePath = imageInfo.getImagePath();
        final VideoBean videoBean = VideoInfoProbe.probe(imagePath);
        // The size is written before either launch, so the parcelled ImageInfo carries the probed
        // display dimensions.
        imageInfo.setWidth(videoBean.getShowWidth());
        imageInfo.setHeight(videoBean.getShowHeight());
        if(VideoInfoProbe.fitsMaxResolution(videoBean)) {
            if (imageInfo.getDuration() < VideoEditConstants.maxDuration + 1000L)
                LormeRixActivity.startFromImport(context, cameraConfiguration, imageInfo.getImagePath());
            else {
                Intent intent = new Intent(context, MediaImportActivity.class);
                // These extra keys must match the ones read back in onCreate.
                intent.putExtra("IMAGE_INFO", imageInfo);
                intent.putExtra("extra_camera_configuration", cameraConfiguration);
                context.startActivity(intent);
            }
            return 1;
        } else
            return 2;
    }

    @ExportedMethod
    public static int startMediaImportActivity(Activity context, @NonNull CameraConfiguration cameraConfiguration, ImageInfo imageInfo) {
        return dispatchImport(context, cameraConfiguration, imageInfo);
    }

    @NonNull
    public CameraConfiguration getCameraConfiguration() {
        return cameraConfiguration;
    }

    /**
     * Sets immersiveEnabled so that onWindowFocusChanged reapplies the same flags when focus
     * returns.
     */
    @TargetApi(19)
    public void enableImmersiveMode() {
        immersiveEnabled = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        ImageInfo imageInfo = intent.getParcelableExtra("IMAGE_INFO");
        cameraConfiguration = intent.getParcelableExtra("extra_camera_configuration");
        enableImmersiveMode();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the fragment manager restores the fragment under this tag, and it is
        // reused. The imageInfo extra only feeds a new instance.
        videoImportFragment = (VideoImportFragment) fm.findFragmentByTag("VideoImportFragment");
        if (videoImportFragment == null)
            videoImportFragment = VideoImportFragment.newInstance(imageInfo);
        ft.replace(android.R.id.content, videoImportFragment, "VideoImportFragment");
        // Allowing state loss lets the commit go through even after state was saved, at the cost
        // of dropping this transaction in that case.
        ft.commitAllowingStateLoss();
        // Paired with unregister in onDestroy, so the dispatcher holds no reference once the
        // activity is destroyed.
        EventDispatcher.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraFlags cameraFlags) {
        if (cameraFlags.flagOne)
            finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on regaining focus because dialogs or system bars can reset the UI visibility
        // flags.
        if (hasFocus && immersiveEnabled)
            enableImmersiveMode();
    }
}
