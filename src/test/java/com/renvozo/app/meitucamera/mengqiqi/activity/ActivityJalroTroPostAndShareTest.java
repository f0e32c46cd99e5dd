/*
 * Puts a 60 by 80 bitmap into the shared PictureData preview slot, launches the after-shot page
 * from a plain host in mode 0, and checks that the page shows that bitmap. The first test taps
 * save and waits for two JPEGs in the save directory and a disabled save button. The second
 * repeats the save with an immutable bitmap and checks that the shown bitmap was not recycled.
 * PictureData is a singleton, so @After empties its slot for later tests.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtxx.global.config.AppConfig;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import camera.effect.PictureData;

/** The cute-photo after-shot page shows the shot photo and its save button writes it (plain and texted copy) to the album. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJalroTroPostAndShareTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @After
    public void clearShot() {
        PictureData.getInstance().previewBitmap.value = null;
    }

    @Test
    public void showsThePhotoAndSavesIt() throws Exception {
        Bitmap shot = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.CYAN);
        PictureData.getInstance().previewBitmap.value = shot;
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        // Every launch value besides the host is 0 or null, so the page can only take the shown
        // bitmap from PictureData.
        ActivityJalroTroPostAndShare.launch(hostController.get(), 0, null, null, 0, null);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
        assertEquals(ActivityJalroTroPostAndShare.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityJalroTroPostAndShare> controller = Robolectric.buildActivity(ActivityJalroTroPostAndShare.class, intent).setup();
        ActivityJalroTroPostAndShare page = controller.get();
        ImageView picture = page.findViewById(R.id.picture);
        // Width 60 identifies the shown bitmap as the one placed in PictureData.
        assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        File album = new File(AppConfig.getInstance().getSaveDirectory(RuntimeEnvironment.getApplication()));
        page.findViewById(R.id.save).performClick();
        // The wait needs both conditions, since the files and the disabled button can appear at
        // different moments; a missing directory gives an empty array, so the condition stays
        // false instead of throwing.
        CommunityServer.idleUntil(() -> jpgs(album).length == 2 && !page.findViewById(R.id.save).isEnabled());
        File[] saved = jpgs(album);
        assertEquals(2, saved.length);
        // Height 80 matches the shot, so the file checked keeps the photo's full height.
        assertEquals(80, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
        assertEquals(false, page.findViewById(R.id.save).isEnabled());
        // The page is destroyed before its host, the reverse of the order in which they were
        // opened.
        controller.pause().stop().destroy();
        hostController.pause().stop().destroy();
    }

    @Test
    public void savingKeepsTheShownPhoto() throws Exception {
        Bitmap shot = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.CYAN);
        // a decoded shot is immutable
        PictureData.getInstance().previewBitmap.value = shot.copy(Bitmap.Config.ARGB_8888, false);
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        ActivityJalroTroPostAndShare.launch(hostController.get(), 0, null, null, 0, null);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
        ActivityController<ActivityJalroTroPostAndShare> controller = Robolectric.buildActivity(ActivityJalroTroPostAndShare.class, intent).setup();
        ActivityJalroTroPostAndShare page = controller.get();

        File album = new File(AppConfig.getInstance().getSaveDirectory(RuntimeEnvironment.getApplication()));
        page.findViewById(R.id.save).performClick();
        CommunityServer.idleUntil(() -> jpgs(album).length == 2 && !page.findViewById(R.id.save).isEnabled());
        ImageView picture = page.findViewById(R.id.picture);
        // The image view must still hold a live bitmap after the save; a recycled one would mean
        // the save freed the very bitmap on display.
        assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
        controller.pause().stop().destroy();
        hostController.pause().stop().destroy();
    }

    /**
     * Lists JPEGs by name suffix. listFiles returns null when the directory does not exist, and
     * that becomes an empty array so callers can read length directly.
     */
    private static File[] jpgs(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }
}
