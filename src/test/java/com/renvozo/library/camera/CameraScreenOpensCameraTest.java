/*
 * Runs the camera activity under Robolectric with two fake device cameras and a shadow that
 * answers a shot with a one-colour JPEG. The test plays the display's part by hand, sending
 * surface callbacks to the preview and frame draws to the post-process GL view. openCamera builds
 * the screen from a launcher intent and waits for the front camera to preview, and the other tests
 * go on from there to focus, shoot, save, share, publish or auto-save. All waits go through
 * waitFor, which runs the main looper between real-time sleeps, and private state is read through
 * field.
 */
package com.renvozo.library.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.PicturePostProcessFragment;
import com.renvozo.app.meitucamera.multipictures.PublishImageSelectActivity;
import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtcommunity.publish.PublishStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.async.CameraLauncher;
import app.bridge.MediaLauncher;
import app.camera.ui.PublishAlbumController;
import app.material.AddressableMaterial;
import app.picture.preview.PicturePreviewController2;
import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import camera.effect.PictureData;

/**
 * The camera screen opens the device's front camera when shown, and previews into its preview
 * view once that has a surface; a tap on the preview focuses the camera there and shows the
 * exposure slider, which sets the camera's exposure; a press on the
 * shutter takes a picture, whose post-process page shows over the preview and saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenOpensCameraTest {

    /**
     * Set by openCamera, which every screen test goes through, and checked by tearDown before it
     * destroys the activity.
     */
    private ActivityController<ActivityCamera> controller;

    @Before
    public void setUp() throws InterruptedException {
        EmbellishHub.printBackgroundCrashes();
        // Id 0 is a back camera mounted at 90 degrees and id 1 a front camera at 270, so opening
        // the front camera must show up as id 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroys the screen, then pumps the main looper for about half a second, because the
            // condition never holds. Work queued by destroy can then run before the camera infos
            // and PictureData are cleared for the next test.
            controller.pause().stop().destroy();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return false;
                }
            }, 500);
        }
        ShadowCamera.clearCameraInfo();
        // PictureData holds shot state through getInstance, so it is cleared so that one test's
        // picture paths and flags do not reach the next.
        PictureData.clear();
    }

    @Test
    public void cameraScreenOpensTheFrontCameraAndStartsItsPreview() {
        // Also the opening step of other tests, which call it first and then use the controller it
        // leaves.
        openCamera(CameraLauncher.createBaseIntent(null));
    }

    /** A camera link whose topic is a lone '#' opens the camera and keeps that topic. */
    @Test
    public void aCameraLinkWithALoneHashTopicOpensTheCamera() {
        // A bare activity stands in for the page that opens the link, so the intent the launcher
        // starts can be read back from its shadow.
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // The topic parameter is a lone '#', which in a URI marks the start of an empty
            // fragment.
            CameraLauncher.openCameraByUri(web, false, new Intent(), "mtxx://camera?topic=#");
            Intent camera = shadowOf(web).getNextStartedActivity();
            assertNotNull("camera started", camera);
            assertEquals("com.renvozo.mtxx.action.image_capture", camera.getAction());
            assertNotNull("topic kept", PublishStore.INSTANCE.getTopic());
        } finally {
            // PublishStore.INSTANCE persists across tests, so its topic is reset even when an
            // assertion fails.
            PublishStore.INSTANCE.setTopic(null);
        }
    }

    private void openCamera(Intent intent) {
        // Granted before the activity is built, so its start already sees these permissions as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage reports 100,000 blocks with 50,000 free and available, so space checks
        // made through StatFs find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        final CameraFragment fragment = controller.get().getCameraFragment();

        // The camera opens off the main thread, so the wait allows up to 10 s of real time.
        assertTrue("camera opened", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getMTCamera() != null && fragment.getMTCamera().isCameraOpened();
            }
        }, 10_000));
        // The last opened id is 1, the front camera registered in setUp, and the fragment's camera
        // info agrees.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(fragment.getCameraInfo());
        assertEquals(CameraFragment.FACING_FRONT, fragment.getCameraInfo().getFacing());

        // The preview view gets its surface (the display's part, which the test plays).
        TextureView preview = findTextureView((ViewGroup) fragment.getView());
        // Reports a 720 by 1280 surface as the view's system side would once it is laid out. The
        // preview cannot start before this call.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        assertTrue("preview started", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // PREVIEWING is the state string the camera reports once frames are flowing to the
                // surface.
                return "PREVIEWING".equals(fragment.getMTCamera().getCameraState());
            }
        }, 10_000));
    }

    @Test
    public void tapOnThePreviewFocusesTheCameraThere() throws Exception {
        cameraScreenOpensTheFrontCameraAndStartsItsPreview();
        CameraFragment fragment = controller.get().getCameraFragment();
        TextureView preview = findTextureView((ViewGroup) fragment.getView());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at (200, 300) with no movement.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));

        // Reads fragment.getMTCamera().baseCameraManager.camera.camera along the chain, and wraps
        // the device Camera in its shadow to see whether autofocus was requested.
        final ShadowCamera device = shadowOf((Camera) field(field(fragment.getMTCamera(), "baseCameraManager"), "camera", "camera"));
        assertTrue("camera focuses", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.hasRequestedAutoFocus();
            }
        }, 10_000));
        // The focus ring shows where the preview was tapped.
        final ViewGroup ring = (ViewGroup) fragment.getView().findViewById((Integer) field(fragment, "focusViewId"));
        assertTrue("focus ring shown", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 1 of the ring's view group is the part whose visibility shows the ring.
                return ring.getChildAt(1).getVisibility() == android.view.View.VISIBLE;
            }
        }, 10_000));
        // The exposure slider shows with it; moving it up brightens the camera's exposure.
        final android.view.View exposure = controller.get().findViewById(com.renvozo.app.meitucamera.R.id.rl_exposure_compensation);
        assertTrue("exposure slider shown", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return exposure.getVisibility() == android.view.View.VISIBLE;
            }
        }, 10_000));
        ((SeekBar) controller.get().findViewById(com.renvozo.app.meitucamera.R.id.exposure_compensation_seek_bar)).setProgress(100);
        // Re-read after the slider moved; the check below looks only at the sign, so it does not
        // depend on how slider progress maps to exposure steps.
        final Camera camera = (Camera) field(field(fragment.getMTCamera(), "baseCameraManager"), "camera", "camera");
        assertTrue("exposure raised", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getParameters().getExposureCompensation() > 0;
            }
        }, 10_000));
    }

    /** Preview margins given without an aspect ratio leave the camera ready for the shutter. */
    @Test
    public void previewMarginsWithoutARatioLeaveTheCameraReadyToShoot() {
        cameraScreenOpensTheFrontCameraAndStartsItsPreview();
        final CameraFragment fragment = controller.get().getCameraFragment();
        // onSurfaceTextureUpdated stands for the first frame reaching the preview, which
        // canTakePicture waits for.
        findTextureView((ViewGroup) fragment.getView()).getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        assertTrue("first frame", waitFor(() -> ((MTCameraImpl) fragment.getMTCamera()).canTakePicture(), 10_000));

        MTCamera.PreviewParams params = new MTCamera.PreviewParams();
        // No aspect ratio with only a top margin of 120 is the case under test, and
        // setPreviewParams must accept it.
        params.aspectRatio = null;
        params.marginTop = 120;
        assertTrue(((MTCameraImpl) fragment.getMTCamera()).setPreviewParams(params));
        // Checked right after the change, without waiting, so the camera must remain ready to
        // shoot.
        assertTrue("ready to shoot", ((MTCameraImpl) fragment.getMTCamera()).canTakePicture());
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void shutterTakesAPictureShowsThePostProcessPageAndSavesFromIt() throws Exception {
        cameraScreenOpensTheFrontCameraAndStartsItsPreview();
        final CameraFragment fragment = controller.get().getCameraFragment();
        // The first frame reaches the preview (the display's part, which the test plays).
        TextureView preview = findTextureView((ViewGroup) fragment.getView());
        // Without a first frame canTakePicture stays false and the shutter press below would not
        // shoot.
        preview.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        assertTrue("first frame", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MTCameraImpl) fragment.getMTCamera()).canTakePicture();
            }
        }, 10_000));
        // A press on the shutter under the preview.
        final ActivityCamera camera = controller.get();
        // With ShootingCamera as the Camera shadow, this press ends in takePicture answering at
        // once with its one-colour JPEG.
        camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_camera_action).performClick();

        // The post-process page shows over the preview on the picture taken.
        assertTrue("post-process page shown", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = camera.getSupportFragmentManager().findFragmentByTag(ActivityCamera.TAG_POST_PROCESS);
                // The post-process container is at height 1 while closed and MATCH_PARENT while
                // the page covers the preview, so both the fragment and the height must agree.
                return page != null && page.isResumed()
                        && camera.findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }, 10_000));
        // The file at pictureSavePath must hold exactly the bytes the shadow camera produced, so
        // the shot is written unchanged.
        assertArrayEquals(ShootingCamera.jpeg, Files.readAllBytes(new File(PictureData.getInstance().pictureSavePath.value).toPath()));
        // Its GL view gets its surface and draws the picture's first effect (the display's part).
        final MTRenderer renderer = EmbellishHub.surfacedRenderer(camera.findViewById(com.renvozo.app.meitucamera.R.id.photo_preview_view_with_filter_gl));
        // The renderer's mComplete field is the display that drawsFirstEffect drives frame by
        // frame.
        assertTrue("picture drawn", drawsFirstEffect(camera, (MTRenderer.RenderComplete) field(renderer, "mComplete")));

        // Its save button writes the picture (read back from the GL view, which draws on) into the
        // camera album, and the page gives the preview back.
        final File album = new File(AppConfig.getCameraDirectory());
        // Files already in the album are counted first, so only a file added by this save ends the
        // wait.
        final int before = album.exists() ? album.list().length : 0;
        camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_save).performClick();
        assertTrue("picture saved", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The save reads the picture back from the GL view, so a frame is drawn on every
                // round of the wait.
                renderer.onDrawFrame(null);
                return album.exists() && album.list().length > before;
            }
        }, 20_000));
        // The most recently modified file in the album is taken to be the one just saved.
        File saved = Arrays.stream(album.listFiles()).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).get();
        Bitmap picture = BitmapFactory.decodeByteArray(Files.readAllBytes(saved.toPath()), 0, (int) saved.length());
        // Every pixel must be near COLOUR. JPEG encoding shifts colours slightly, so exact
        // equality is not required.
        assertEquals(picture.getWidth() * picture.getHeight(), EmbellishHub.pixelsNear(picture, ShootingCamera.COLOUR));
        // The "saved" tip plays (its animation runs on the clock), then the page closes.
        assertTrue("page closed", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each round moves the main looper's clock on by 100 ms so the tip's animation
                // reaches its end and the page can close.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // Height 1 is the container's closed state, as opposed to MATCH_PARENT while the
                // page is shown.
                return camera.findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height == 1;
            }
        }, 10_000));
    }

    /** The beauty profile's camera shares to no other app: its Share after the shot saves the picture and keeps the page. */
    @Test
    @Config(shadows = ShootingCamera.class)
    public void shareInTheBeautyProfileCameraSavesAndKeepsThePage() throws Exception {
        // Opened with the beauty photo intent instead of the base one, so the page runs in that
        // profile.
        openCamera(CameraLauncher.buildBeautyPhotoIntent(null));
        final CameraFragment fragment = controller.get().getCameraFragment();
        findTextureView((ViewGroup) fragment.getView()).getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        assertTrue("first frame", waitFor(() -> ((MTCameraImpl) fragment.getMTCamera()).canTakePicture(), 10_000));
        final ActivityCamera camera = controller.get();
        camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_camera_action).performClick();
        assertTrue("post-process page shown", waitFor(() -> camera.findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT, 10_000));
        // Surfaced before drawing, since frames are only drawn after onSurfaceCreated.
        final MTRenderer.RenderComplete display = surfacedDisplay(camera);
        assertTrue("picture drawn", drawsFirstEffect(camera, display));

        final PicturePostProcessFragment page = (PicturePostProcessFragment) camera.getSupportFragmentManager().findFragmentByTag(ActivityCamera.TAG_POST_PROCESS);
        // Share is pressed only after the first effect is drawn, when the page is ready to save.
        camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_share).performClick();
        assertTrue("picture saved", waitFor(() -> {
            // Frames are drawn during the wait, as in the plain save, until the save gives the
            // page its publish path.
            display.onDrawFrame();
            return page.getPostSaveController().getPublishPath() != null;
        }, 20_000));
        // The page takes the save's result.
        waitFor(() -> false, 1_000);
        // Still MATCH_PARENT after a second of main-thread work, so the share did not close the
        // page.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, camera.findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height);
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void publishAfterTheShotOpensTheComposerWithThePicture() throws Exception {
        // Publish is pressed after the first effect is drawn.
        publishAfterTheShot(false);
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void publishWhileTheFirstEffectIsDrawnOpensThePicturesPageOnceItIs() throws Exception {
        // Publish is pressed while the first effect is still being drawn, and must wait for it.
        publishAfterTheShot(true);
    }

    /** After the shot's Publish, a photo the composer's picker opens on the post-process page is saved by its Save. */
    @Test
    @Config(shadows = ShootingCamera.class)
    public void afterPublishThePickersPhotoIsSavedByItsPage() throws Exception {
        publishAfterTheShot(false);
        // A 300 by 400 photo in the cache stands for one in the device's gallery. Its size differs
        // from the shadow camera's 40 by 30 shot, so the save check below can tell the two apart.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo tapped = new ImageInfo();
        tapped.setImagePath(photo.getPath());
        tapped.setImageUri(Uri.fromFile(photo));
        // The composer's Add opens the picker, where the tapped photo opens the post-process page on it.
        Activity composer = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain activity stands in for the composer and records the picker's intent, and the
        // picker is then built from that intent.
        MediaLauncher.openPublishImageSelect(composer, 9, 0, true, false, null, 3);
        PublishImageSelectActivity picker = Robolectric.buildActivity(PublishImageSelectActivity.class, shadowOf(composer).getNextStartedActivity()).setup().get();
        ((PublishAlbumController) picker.findControllerByTag(PublishAlbumController.class.getName())).onAddToPuzzle(null, tapped, 0);
        // onAddToPuzzle with the tapped photo makes the picker start the post-process page, which
        // is built from the recorded intent.
        ActivityPicturePostProcess page = Robolectric.buildActivity(ActivityPicturePostProcess.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        surfacedDisplay(page);
        // Save is pressed only after both the preview and the original version of the photo are
        // prepared.
        assertTrue("photo prepared", waitFor(() -> PictureData.getInstance().previewPreProcessed.value && PictureData.getInstance().originalPreProcessed.value, 10_000));

        final File album = new File(PhotoSizeConfig.getStoragePath());
        page.findViewById(com.renvozo.app.meitucamera.R.id.btn_save).performClick();
        // Only a saved file that decodes as 300 by 400, the picker's photo, ends the wait.
        assertTrue("photo saved", waitFor(() -> Arrays.stream(album.listFiles()).anyMatch(f -> {
            Bitmap saved = BitmapFactory.decodeFile(f.getPath());
            return saved != null && saved.getWidth() == 300 && saved.getHeight() == 400;
        }), 20_000));
    }

    private void publishAfterTheShot(boolean beforeTheFirstEffect) throws Exception {
        // The camera's filter is the built-in one (the camera's own default is not shipped).
        AddressableMaterial filter = CameraSettings.meihuaFilter.getValue();
        // Puts the filter setting to a fixed material for the publish flow, and the finally block
        // puts back the value read above so later tests see it unchanged.
        CameraSettings.meihuaFilter.setValue(new AddressableMaterial(2007, 2007605, 20076051317L, 0));
        try {
            publishAfterTheShotWithTheFilter(beforeTheFirstEffect);
        } finally {
            CameraSettings.meihuaFilter.setValue(filter);
        }
    }

    private void publishAfterTheShotWithTheFilter(boolean beforeTheFirstEffect) throws Exception {
        // The home's camera button opens the camera with publishing on.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CameraLauncher.openCameraForCommunity(home, "fromCameraIcon", true);
        openCamera(shadowOf(home).getNextStartedActivity());
        final CameraFragment fragment = controller.get().getCameraFragment();
        findTextureView((ViewGroup) fragment.getView()).getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        assertTrue("first frame", waitFor(() -> ((MTCameraImpl) fragment.getMTCamera()).canTakePicture(), 10_000));
        final ActivityCamera camera = controller.get();
        camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_camera_action).performClick();
        // btn_publish is looked up together with the unfolded container, since the post-process
        // page may not have its views yet.
        assertTrue("post-process page shown", waitFor(() -> camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_publish) != null
                && camera.findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT, 10_000));
        // The picture's GL view gets its surface (the display's part, which the test plays).
        final MTRenderer.RenderComplete display = surfacedDisplay(camera);
        // It draws the filtered picture.
        if (beforeTheFirstEffect) {
            // Publish is asked for while the first effect is still being drawn: it waits for it.
            assertTrue(((PicturePreviewController2) camera.findControllerByTag(PicturePreviewController2.class.getName())).isProcessingFirstEffect());
            // Pressed while the first effect is still processing, as the assertion just before
            // confirms.
            camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_publish).performClick();
            // For 3 s nothing may be started, so the press waits for the effect. peek leaves the
            // recorded intent in place.
            assertFalse("published before the effect", waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null, 3_000));
        }
        assertTrue("picture drawn", drawsFirstEffect(camera, display));

        // Publish saves the shot and opens the pictures' page on it, whose Publish opens the composer.
        if (!beforeTheFirstEffect) {
            // When the effect was already drawn, Publish is pressed only now, and it must start
            // the pictures' page.
            camera.findViewById(com.renvozo.app.meitucamera.R.id.btn_publish).performClick();
        }
        // peek waits without taking the intent, and getNextStartedActivity then takes it so the
        // checks read it.
        assertTrue("pictures' page opened", waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null, 20_000));
        Intent pictures = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityMultiPicturesPostProcess.class.getName(), pictures.getComponent().getClassName());
        // Exactly one image must be passed, and its path must decode as a bitmap, so the shot was
        // saved before the page opened.
        ArrayList<ImageInfo> images = pictures.getParcelableArrayListExtra(ActivityMultiPicturesPostProcess.EXTRA_IMAGE_INFO_LIST);
        assertEquals(1, images.size());
        assertTrue(BitmapFactory.decodeFile(images.get(0).getImagePath()) != null);
        ActivityController<ActivityMultiPicturesPostProcess> page = Robolectric.buildActivity(ActivityMultiPicturesPostProcess.class, pictures).setup();
        // The pictures' page is built from the recorded intent, and its own Publish must start the
        // community composer.
        page.get().findViewById(com.renvozo.app.meitucamera.R.id.btn_publish).performClick();
        Intent composer = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(CommunityPublishActivity.class.getName(), composer.getComponent().getClassName());
        // The extra activity is destroyed here, since tearDown only destroys the camera screen.
        page.pause().stop().destroy();
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void withAutoSaveTheShotIsSavedWithoutThePage() throws Exception {
        // The auto-save setting persists beyond this test, so the finally block turns it off again
        // even on failure.
        CameraSettings.overseaAutoSave.set(true);
        try {
            // The default camera (trigger 0) offers auto-save.
            openCamera(CameraLauncher.buildDefaultCameraIntent(null));
            final CameraFragment fragment = controller.get().getCameraFragment();
            findTextureView((ViewGroup) fragment.getView()).getSurfaceTextureListener()
                    .onSurfaceTextureUpdated(new SurfaceTexture(0));
            assertTrue("first frame", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((MTCameraImpl) fragment.getMTCamera()).canTakePicture();
                }
            }, 10_000));
            // The storage path is where auto-save writes the shot, and its listing is polled
            // below.
            final File saved = new File(PhotoSizeConfig.getStoragePath());
            controller.get().findViewById(com.renvozo.app.meitucamera.R.id.btn_camera_action).performClick();

            // The picture is saved beside its original, and the page never unfolds over the preview.
            assertTrue("picture saved", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String[] names = saved.list();
                    // A shot file starts with IMG_, and the copy ending in _original.jpg does not
                    // count, so the wait ends only on the saved picture itself.
                    return names != null && Arrays.stream(names).anyMatch(n -> n.startsWith("IMG_") && !n.endsWith("_original.jpg"));
                }
            }, 10_000));
            // Height 1 right after the save shows the post-process container never unfolded.
            assertEquals(1, controller.get().findViewById(com.renvozo.app.meitucamera.R.id.post_process).getLayoutParams().height);
        } finally {
            CameraSettings.overseaAutoSave.set(false);
        }
    }

    /** The device's camera, answering a shot with a small JPEG picture of one colour. */
    @Implements(Camera.class)
    public static class ShootingCamera extends ShadowCamera {
        /**
         * The one colour every pixel of the fake shot has, used again when the saved picture is
         * checked.
         */
        static final int COLOUR = Color.rgb(200, 120, 60);
        /**
         * Static so tests can compare saved files with the last shot. It is rewritten on every
         * takePicture.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The shot is 40 by 30, filled with COLOUR and encoded as JPEG at quality 90.
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(COLOUR);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = out.toByteArray();
            // Only the JPEG callback is called, synchronously and with a null Camera. The shutter
            // and raw callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** The post-process page's GL view, given its surface (the display's part, which the test plays). */
    private static MTRenderer.RenderComplete surfacedDisplay(Activity camera) throws Exception {
        // Reads view.mRenderer.mComplete along the chain, then reports the surface as created so
        // frames can be drawn.
        MTRenderer.RenderComplete display = (MTRenderer.RenderComplete) field(
                camera.findViewById(com.renvozo.app.meitucamera.R.id.photo_preview_view_with_filter_gl), "mRenderer", "mComplete");
        display.onSurfaceCreated();
        return display;
    }

    /**
     * Whether the display, drawing frame after frame, draws the page's picture with its first effect within 10 s.
     * The main thread's clock moves on meanwhile: a picture prepared after the page opened gets its effect 100 ms later.
     */
    private static boolean drawsFirstEffect(ActivityCamera camera, MTRenderer.RenderComplete display) {
        // The picture controller's flags tell when the page's picture is ready and its first
        // effect is done.
        PicturePreviewController2 picture = (PicturePreviewController2) camera.findControllerByTag(PicturePreviewController2.class.getName());
        return waitFor(() -> {
            // Each round moves the main looper's clock on by 50 ms and draws one frame before
            // checking the flags.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            display.onDrawFrame();
            return picture.isRenderReady() && !picture.isProcessingFirstEffect();
        }, 10_000);
    }

    /** The value of the first of the named fields found along the object's class chain. */
    private static Object field(Object owner, String... names) throws Exception {
        // Each name is read from the object the previous name returned, so field(x, "a", "b")
        // reads x.a.b. A name found nowhere leaves the current object in place for the next name.
        for (String name : names) {
            // Walks from the runtime class up through its superclasses, so fields declared in a
            // parent are found too.
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    owner = field.get(owner);
                    // Stops at the first class that declares the name, so a field in a subclass
                    // hides one of the same name higher up.
                    break;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        }
        return owner;
    }

    /**
     * Searches only the group's direct children, not nested groups, and returns the first
     * TextureView.
     */
    private static TextureView findTextureView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextureView) {
                return (TextureView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no preview view");
    }

    /**
     * Waits up to timeoutMs of real time. Each round runs the main looper's queued work, checks
     * the condition and sleeps 50 ms. After the deadline the condition gets one last check. A
     * condition that never holds turns this into a timed pump of the main looper, as tearDown and
     * the share test use it.
     */
    private static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return condition.call();
        } catch (Exception e) {
            // Any exception from the condition or the sleep, an interrupt included, is rethrown
            // unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
