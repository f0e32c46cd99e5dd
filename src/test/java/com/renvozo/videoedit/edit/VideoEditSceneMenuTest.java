package com.renvozo.videoedit.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayoutFix;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.bean.VideoScene;
import com.renvozo.videoedit.edit.menu.AbsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import app.peltara.SceneSelectFragment;
import appserver.AppServer;
import appserver.ServerRedirect;

/** The video editor's scene menu: a scene picked in its picker stays in the edited video, the picker's OK goes back to it, served scenes show in the picker; the text menu's frame strip. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditSceneMenuTest {

    @Test
    public void mainMenuOpensTheScenePickerWhosePickedSceneStaysInTheEdit() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor();
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_scene).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the video has no scene yet: the scene menu opens its picker at once
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditSceneselect", menu.getFunctionTag());
        SceneSelectFragment picker = (SceneSelectFragment) menu;

        // what a picker page does when a scene of its grid is tapped
        VideoSceneEntity scene = new VideoSceneEntity();
        scene.setMaterialId(3001L);
        scene.setMaterialName("Snow");
        scene.setDefaultEffectDuration(2000);
        // the longest span the effect engine reads from the scene's config.json (the engine does not run here)
        Field maxDuration = VideoSceneEntity.class.getDeclaredField("maxEffectDuration");
        maxDuration.setAccessible(true);
        maxDuration.setInt(scene, 5000);
        scene.setActionStatus(1);
        picker.applyScene(scene, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scene.getEffectId() != 0L);

        Thread.sleep(600); // the picker ignores a tap within 500 ms of the last one
        menu.getView().findViewById(R.id.iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VideoEditScene", editor.getCurrentMenu().getFunctionTag());
        List<VideoScene> scenes = editor.getEditHelper().getVideoData().getSceneList();
        assertEquals(1, scenes.size());
        assertEquals(3001L, scenes.get(0).getMaterialId());
        assertEquals("Snow", scenes.get(0).getMaterialName());
        assertEquals(2000, scenes.get(0).getDefaultEffectDurationMs());
        controller.pause().stop().destroy();
    }

    @Test
    public void scenePickersOkGoesBackToTheSceneMenu() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor();
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_scene).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VideoEditSceneselect", editor.getCurrentMenu().getFunctionTag());
        Thread.sleep(600); // the picker ignores a tap within 500 ms of the last one
        editor.getCurrentMenu().getView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VideoEditScene", editor.getCurrentMenu().getFunctionTag());
        controller.pause().stop().destroy();
    }

    /**
     * Scenes the server serves show in the picker, a page per sub-category: the module's list is read from the
     * database before the server's answer is stored, and is read again when the stored categories are newer than the
     * last ones (their updated_at).
     */
    @Test
    public void scenePickerListsTheServedScenes() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        try {
            assertEquals(200, TipsScreensTest.post("https://service.example/api/json/effect_detail_id_604_cid_6040.json",
                    ("{\"categories\":[{\"category_id\":6040,\"sub_categories\":["
                            + "{\"sub_category_id\":6040700,\"name\":\"Light\",\"type\":0,\"items\":[{\"material_id\":6040700001,\"name\":\"Glow\"}]},"
                            + "{\"sub_category_id\":6040701,\"name\":\"Motion\",\"type\":0,\"items\":[{\"material_id\":6040701001,\"name\":\"Shake\"}]}]}]}")
                            .getBytes("UTF-8")));
            ActivityController<VideoEditActivity> controller = openEditor();
            VideoEditActivity editor = controller.get();

            editor.getCurrentMenu().getView().findViewById(R.id.menu_scene).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SceneSelectFragment picker = (SceneSelectFragment) editor.getCurrentMenu();
            for (int i = 0; i < 200 && picker.getPages().size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, picker.getPages().size());
            TabLayoutFix tabs = picker.getView().findViewById(R.id.tabLayout);
            assertEquals("Light", tabs.getTabAt(0).getText().toString());
            assertEquals("Motion", tabs.getTabAt(1).getText().toString());
            controller.pause().stop().destroy();
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void textMenuShowsTheClipsFramesFromThePlayhead() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor();
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_word).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = editor.getCurrentMenu().getView().findViewById(R.id.rvFrame);
        assertTrue(strip.getChildCount() > 0);
        // the strip is padded by half the screen on each side; its first frame starts at the playhead and shows
        View first = strip.getChildAt(0);
        assertEquals(strip.getPaddingLeft(), first.getLeft());
        assertTrue(first.getGlobalVisibleRect(new Rect()));
        controller.pause().stop().destroy();
    }

    /** The editor as the album opens it with one picked photo. */
    private static ActivityController<VideoEditActivity> openEditor() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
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
}
