/*
 * Opens VideoEditActivity on one magenta photo the way the album does, goes from the main menu to
 * the music menu, and taps its original-sound switch off. The test checks that the video data and
 * track 0 go silent at once and that confirm keeps the switch and returns to the main menu. One
 * undo on the main action history then turns the sound back on, with the track's volume again
 * equal to the data's volume.
 */
package com.renvozo.videoedit.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.menu.AbsMenuFragment;
import com.renvozo.videoedit.edit.video.VideoActionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The video editor's main menu opens the music menu, whose original-sound switch mutes the clips;
 * a confirmed switch stays in the editor's data and goes on the undo history.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicMenuTest {

    @Test
    public void musicMenuKeepsTheConfirmedOriginalSoundSwitchAndUndoesIt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo photo = new ImageInfo();
        photo.setImagePath(file.getPath());
        photo.setWidth(64);
        photo.setHeight(48);
        // A bare Activity starts the editor; the intent recorded on it is replayed into a fully
        // set-up VideoEditActivity.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditActivity.startNormal(album, Collections.singletonList(photo), true, "album");
        ActivityController<VideoEditActivity> controller =
                Robolectric.buildActivity(VideoEditActivity.class, shadowOf(album).getNextStartedActivity()).setup();
        VideoEditActivity editor = controller.get();
        // A fresh edit starts with the original sound on.
        assertTrue(editor.getEditHelper().getVideoData().getVolumeOn());

        editor.getCurrentMenu().getView().findViewById(R.id.menu_music).performClick();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditMusic", menu.getFunctionTag());

        // The switch acts before confirm: the data, the track's volume of 0 and the label all
        // change at once.
        menu.getView().findViewById(R.id.llVolumeOff).performClick();
        assertFalse(editor.getEditHelper().getVideoData().getVolumeOn());
        assertEquals(0f, editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        assertEquals(editor.getString(R.string.meitu_video_edit_video_volume_off),
                ((TextView) menu.getView().findViewById(R.id.tvVolume)).getText().toString());
        Thread.sleep(600); // the menu ignores a tap within 500 ms of the last one (wall clock)
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        assertFalse(editor.getEditHelper().getVideoData().getVolumeOn());

        // The confirmed switch is undone through the main menu's action history.
        VideoActionHandler.INSTANCE.mainActions.undo();
        assertTrue(editor.getEditHelper().getVideoData().getVolumeOn());
        // After undo the track's volume is compared with the data's own volume rather than with a
        // fixed number.
        assertEquals(editor.getEditHelper().getVideoData().getVolume(),
                editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        controller.pause().stop().destroy();
    }
}
