/*
 * Opens the publish picker through MediaLauncher from a plain community activity and drives its
 * PublishAlbumController directly instead of through the album grid. Three paths are checked.
 * First, next with nothing picked shows a toast and keeps the page open. Second, a tapped photo
 * starts the post-process page, which ends with both PictureData pre-processed flags set and a 300
 * by 400 native bitmap under the pre-processed tag. Third, after next with a pick, leaving the
 * picker and coming back leaves next enabled.
 */
package com.renvozo.app.meitucamera.multipictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.bridge.MediaLauncher;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.R;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.camera.ui.PublishAlbumController;
import camera.effect.PictureData;
import nativeprocess.NativeBitmapPipeline;

/** The publish image picker opens from the media launcher and refuses to go on with nothing picked. */
@RunWith(RobolectricTestRunner.class)
public class PublishImageSelectActivityTest {

    @Test
    public void nextWithoutAPickStaysAndSaysSo() {
        PublishImageSelectActivity picker = openPicker();
        // With no selection, next must not move on; the toast is compared with the string resource
        // itself, so the check holds in any language.
        picker.findViewById(R.id.tv_multi_picture_select_next).performClick();
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.meitu_velnedor_multi_picture_must_select), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A tapped photo goes to the post-process page with its picture loaded and pre-processed for it, as the camera's
     * shot is (the page reads it there, else closes saying the photo was lost).
     */
    @Test
    public void aTappedPhotoIsPreparedForThePostProcessPage() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.jpg");
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo tapped = new ImageInfo();
        tapped.setImagePath(photo.getPath());
        tapped.setImageUri(Uri.fromFile(photo));
        PublishImageSelectActivity picker = openPicker();
        // the album grid hands a tapped photo to its controller
        ((PublishAlbumController) picker.findControllerByTag(PublishAlbumController.class.getName())).onAddToPuzzle(null, tapped, 0);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityPicturePostProcess.class.getName(), edit.getComponent().getClassName());
        ActivityPicturePostProcess page = Robolectric.buildActivity(ActivityPicturePostProcess.class, edit).setup().get();

        // Both the preview and the original flags must be true before the pipeline is read,
        // because the original bitmap is taken from it next.
        CommunityServer.idleUntil(() -> PictureData.getInstance().previewPreProcessed.value && PictureData.getInstance().originalPreProcessed.value);
        // Reads the pre-processed original from NativeBitmapPipeline by its tag; null or recycled
        // would mean the page has nothing to work on.
        NativeBitmap prepared = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__pre_processed");
        assertTrue(prepared != null && !prepared.isRecycled());
        assertEquals(300, prepared.getWidth());
        // 300 by 400 matches the JPEG, so the original keeps its full size through pre-processing.
        assertEquals(400, prepared.getHeight());
        assertFalse(page.isFinishing());
    }

    /** Going on to the publish page keeps the picker open; back on it, next works again. */
    @Test
    public void nextWorksAgainAfterComingBackFromPublish() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0002.jpg");
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo picked = new ImageInfo();
        picked.setImagePath(photo.getPath());
        picked.setImageUri(Uri.fromFile(photo));
        Activity community = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike openPicker, this passes false as the fourth argument.
        MediaLauncher.openPublishImageSelect(community, 9, 0, false, false, null, 3);
        ActivityController<PublishImageSelectActivity> controller =
                Robolectric.buildActivity(PublishImageSelectActivity.class, shadowOf(community).getNextStartedActivity()).setup();
        PublishImageSelectActivity picker = controller.get();
        ((PublishAlbumController) picker.findControllerByTag(PublishAlbumController.class.getName())).onItemSelectChanged(new BucketInfo(), picked, 0, true);
        // The pick reaches the picker through onItemSelectChanged with true, so next has one
        // selected photo to go on with.
        picker.findViewById(R.id.tv_multi_picture_select_next).performClick();

        // Pause, stop, restart, start and resume replay what the picker goes through when another
        // page covers it and is then closed.
        controller.pause().stop().restart().start().resume();
        // Next must be enabled again on return, so the pick can be sent on once more.
        assertTrue(picker.findViewById(R.id.tv_multi_picture_select_next).isEnabled());
    }

    /** The picker as the composer's Add opens it through the media launcher. */
    private static PublishImageSelectActivity openPicker() {
        // A fresh host per call keeps each test's started intents apart.
        Activity community = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openPublishImageSelect(community, 9, 0, true, false, null, 3);
        Intent intent = shadowOf(community).getNextStartedActivity();
        assertEquals(PublishImageSelectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PublishImageSelectActivity.class, intent).setup().get();
    }
}
