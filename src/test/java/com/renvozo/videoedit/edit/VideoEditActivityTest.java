package com.renvozo.videoedit.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.mtxx.views.ColorfulSeekBar;
import com.renvozo.videoedit.R;
import com.renvozo.video.editor.player.MTMVPlayerModel;
import com.renvozo.videoedit.edit.bean.VideoClip;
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
import java.util.List;

import app.bridge.VideoEditLauncher;

/**
 * The video editor holds the media its caller hands it (the album's picks, the camera's clips) and
 * runs its menus: a volume change stays on confirm and is undone on cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void volumeMenuKeepsAConfirmedChangeAndUndoesACancelledOne() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditorWithOnePhoto();
        VideoEditActivity editor = controller.get();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.jpg");
        assertEquals(file.getPath(), editor.getEditHelper().getVideoData().getVideoClipList().get(0).getOriginalFilePath());

        AbsMenuFragment menu = editor.openMenuFragment("VideoEditMusicVolumeChange", true);
        assertSame(menu, editor.getCurrentMenu());
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(30);
        MTITrack track = editor.getEditHelper().getTrack(0);
        assertEquals(0.3f, track.getVolume(), 0.001f);
        Thread.sleep(600); // the menu ignores a tap within 500 ms of the last one (wall clock)
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertNull(editor.getCurrentMenu());
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertTrue(editor.isDirty());

        menu = editor.openMenuFragment("VideoEditMusicVolumeChange", true);
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(0);
        assertFalse(editor.getEditHelper().getVideoData().getVolumeOn());
        Thread.sleep(600);
        menu.getView().findViewById(R.id.btn_cancel).performClick();
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertTrue(editor.getEditHelper().getVideoData().getVolumeOn());
        assertEquals(0.3f, editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        controller.pause().stop().destroy();
    }

    @Test
    public void editVolumeMenuPutsAConfirmedChangeOnTheUndoHistory() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditorWithOnePhoto();
        VideoEditActivity editor = controller.get();
        float before = editor.getEditHelper().getVideoData().getVolume();

        AbsMenuFragment menu = editor.openMenuFragment("VideoEditEditVolume", true);
        assertSame(menu, editor.getCurrentMenu());
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(30);
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertNull(editor.getCurrentMenu());
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);

        assertTrue(VideoActionHandler.INSTANCE.editActions.canUndo());
        VideoActionHandler.INSTANCE.editActions.undo();
        assertEquals(before, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertEquals(before, editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        controller.pause().stop().destroy();
        assertFalse(VideoActionHandler.INSTANCE.editActions.canRedo());
    }

    /** The editor as the album opens it with one picked photo. */
    private static ActivityController<VideoEditActivity> openEditorWithOnePhoto() throws Exception {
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
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditActivity.startNormal(album, Collections.singletonList(photo), true, "album");
        return Robolectric.buildActivity(VideoEditActivity.class, shadowOf(album).getNextStartedActivity()).setup();
    }

    @Test
    public void cameraHandsItsRecordedClipsToTheEditor() {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        MTMVPlayerModel model = new MTMVPlayerModel();
        String recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take1.mp4").getPath();
        model.setVideoPathList(new String[]{recorded});
        VideoEditLauncher.startVideoEditActivity(camera, model, "camera", false);
        ActivityController<VideoEditActivity> controller =
                Robolectric.buildActivity(VideoEditActivity.class, shadowOf(camera).getNextStartedActivity()).setup();
        List<VideoClip> clips = controller.get().getEditHelper().getVideoData().getVideoClipList();
        assertEquals(1, clips.size());
        assertEquals(recorded, clips.get(0).getOriginalFilePath());
        assertTrue(clips.get(0).isVideoFile());
        controller.pause().stop().destroy();
    }
}
