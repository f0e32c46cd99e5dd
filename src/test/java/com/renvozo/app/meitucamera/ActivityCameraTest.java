/*
 * Exercises the camera screen under Robolectric with camera and storage permissions granted,
 * external storage mounted and free space reported by ShadowStatFs. The first test starts from the
 * home MainActivity, resolves its camera intent to ActivityCamera, builds that screen, and follows
 * the more button's popup to the settings screen. The second builds the camera screen directly and
 * switches tabs. It checks that the effect fragment hides while the sound-recording fragment
 * shows, and that the effect fragment is visible again once the photo tab is picked.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The home's camera button opens the camera screen, whose top menu leads to the camera settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    @Test
    public void homeCameraButtonOpensTheCameraAndItsSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 100000 blocks in total, with 50000 free and 50000 available, so the screens see
        // free space on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what the home posted during setup, before the wait and the tap.
        ShadowLooper.idleMainLooper();
        // The home ignores a tap within a second of the last one (wall clock).
        Thread.sleep(1100);
        home.findViewById(com.renvozo.toolcollection.videoeditor.R.id.btn_camera).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The intent is resolved through the package manager rather than read from a component, so
        // an implicit camera intent is handled too.
        ResolveInfo target = home.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActivityCamera.class.getName(), target.activityInfo.name);

        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The camera fragment must already be added under TAG_CAMERA once setup and the posted
        // work have run.
        assertNotNull(camera.getSupportFragmentManager().findFragmentByTag(ActivityCamera.TAG_CAMERA));
        camera.findViewById(R.id.more_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The menu is a PopupWindow outside the activity's view tree, so it is taken from the
        // application shadow's latest popup.
        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settings.getContentView().findViewById(R.id.ll_setting).performClick();
        Intent opened = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityCameraSetting.class.getName(),
                camera.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void textTabShowsTheRecordingPageWithoutTheEffectPanelAndPhotoBringsItBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        // Built from an explicit intent with no home screen, unlike the first test.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment effect = camera.getSupportFragmentManager().findFragmentByTag(ActivityCamera.TAG_EFFECT);
        assertTrue(effect.isVisible());

        // The same effect fragment reference is checked again after the photo tab, so it has to be
        // hidden and shown again rather than replaced.
        camera.findViewById(R.id.tv_texture_image).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(camera.getSupportFragmentManager().findFragmentByTag("FragmentSoundRecording").isVisible());
        assertFalse(effect.isVisible());

        camera.findViewById(R.id.tv_take_photo).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(effect.isVisible());
        // The capture button is visible again once the photo tab is back.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_camera_action).getVisibility());
    }
}
