/*
 * Opens VideoEditActivity under VideoCoreRunner on photos written to the cache directory, on a
 * video ImageInfo, or on a camera model, and drives its menus through taps, touch events and
 * adapter calls. Most menu tests follow one path: open a menu, change one setting, check that the
 * video data and the player track changed at once, confirm or cancel, check the current menu by
 * its function tag, then undo through mainActions or editActions. The save and leave tests check
 * where the video is written and that the draft store keeps drafts, which the album's draft tab
 * reopens. openEditor, photo, waitFor and keptDrafts are the shared helpers.
 */
package com.renvozo.videoedit.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.mtxx.views.ColorfulSeekBar;
import com.renvozo.videoedit.R;
import com.renvozo.video.editor.player.MTMVPlayerModel;
import com.renvozo.videoedit.edit.adapter.SortDeleteCoverAdapter;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.videoedit.edit.bean.VideoClip;
import com.renvozo.videoedit.edit.bean.VideoSticker;
import com.renvozo.videoedit.edit.menu.main.MenuStickerTimelineFragment;
import com.renvozo.videoedit.edit.video.VideoEditHelper;
import com.renvozo.videoedit.edit.widget.ActiveWideTextTagLineView;
import com.renvozo.videoedit.edit.widget.PlayTimer;
import com.renvozo.videoedit.edit.widget.SelectAreaView;
import com.renvozo.videoedit.edit.menu.AbsMenuFragment;
import com.renvozo.videoedit.edit.video.RatioEnum;
import com.renvozo.videoedit.edit.video.VideoActionHandler;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import album.DraftFragment;
import app.bridge.VideoEditLauncher;
import com.mt.mtxx.mtxx.share.SaveAndShareActivity;
import com.renvozo.videoedit.album.PageAlbumActivity;
import com.renvozo.videoedit.edit.bean.VideoData;
import com.renvozo.videoedit.edit.video.VideoDataStore;
import gallery.DraftAdapter;
import videoeditor2.ExportSession;
import app.videoedit.translation.VideoTranslationFragment;
import com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity;
import ry.VideoCoreRunner;
import videofilter.VideoFilterFragment;

/**
 * The video editor holds the media its caller hands it (the album's picks, the camera's clips) and
 * runs its menus: a volume change stays on confirm and is undone on cancel.
 */
@RunWith(VideoCoreRunner.class)
public class VideoEditActivityTest {

    @Test
    public void volumeMenuKeepsAConfirmedChangeAndUndoesACancelledOne() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.jpg");
        // The clip keeps the picked file's path as its original path.
        assertEquals(file.getPath(), editor.getEditHelper().getVideoData().getVideoClipList().get(0).getOriginalFilePath());
        // one clip: the main menu shows its frame strip, a frame a second
        RecyclerView frames = editor.getCurrentMenu().getView().findViewById(R.id.rvFrame);
        assertEquals(View.VISIBLE, frames.getVisibility());
        long durationMs = editor.getEditHelper().getVideoData().getVideoClipList().get(0).getDurationMs();
        // (durationMs + 999) / 1000 rounds up to whole seconds: 3000 ms gives 3 frames and 3001 ms
        // gives 4.
        assertEquals((durationMs + 999) / 1000, frames.getAdapter().getItemCount());

        AbsMenuFragment menu = editor.openMenuFragment("VideoEditMusicVolumeChange", true);
        assertSame(menu, editor.getCurrentMenu());
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(30);
        // Slider progress maps to a volume of progress / 100, so 30 gives 0.3 on track 0 before
        // any confirm.
        MTITrack track = editor.getEditHelper().getTrack(0);
        assertEquals(0.3f, track.getVolume(), 0.001f);
        Thread.sleep(600); // the menu ignores a tap within 500 ms of the last one (wall clock)
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        // Confirm writes 0.3 into the video data and marks the edit as dirty.
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertTrue(editor.isDirty());

        menu = editor.openMenuFragment("VideoEditMusicVolumeChange", true);
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(0);
        // Moving the slider to 0 switches the volume off in the data straight away.
        assertFalse(editor.getEditHelper().getVideoData().getVolumeOn());
        Thread.sleep(600);
        // Cancel restores the state from before this opening of the menu: 0.3 and switched on, in
        // both the data and the track.
        menu.getView().findViewById(R.id.btn_cancel).performClick();
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertTrue(editor.getEditHelper().getVideoData().getVolumeOn());
        assertEquals(0.3f, editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        controller.pause().stop().destroy();
    }

    @Test
    public void editVolumeMenuPutsAConfirmedChangeOnTheUndoHistory() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        // The volume before the change, compared again after undo.
        float before = editor.getEditHelper().getVideoData().getVolume();

        AbsMenuFragment menu = editor.openMenuFragment("VideoEditEditVolume", true);
        assertSame(menu, editor.getCurrentMenu());
        ((ColorfulSeekBar) menu.getView().findViewById(R.id.sb_video_volume)).setProgress(30);
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        assertEquals(0.3f, editor.getEditHelper().getVideoData().getVolume(), 0.001f);

        // This menu's confirm lands on the edit action history, not the main one.
        assertTrue(VideoActionHandler.INSTANCE.editActions.canUndo());
        VideoActionHandler.INSTANCE.editActions.undo();
        assertEquals(before, editor.getEditHelper().getVideoData().getVolume(), 0.001f);
        assertEquals(before, editor.getEditHelper().getTrack(0).getVolume(), 0.001f);
        controller.pause().stop().destroy();
        // Once the editor is destroyed, the test expects no redo to be left on that history.
        assertFalse(VideoActionHandler.INSTANCE.editActions.canRedo());
    }

    @Test
    public void mainMenuOpensTheSortMenuWhoseConfirmedOrderUndoes() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"), photo("second.jpg"));
        VideoEditActivity editor = controller.get();
        List<VideoClip> clips = editor.getEditHelper().getVideoData().getVideoClipList();
        String first = clips.get(0).getOriginalFilePath();
        String second = clips.get(1).getOriginalFilePath();

        // the main menu shows one cover per clip; a long press on a cover opens the sort menu
        AbsMenuFragment main = editor.getCurrentMenu();
        assertEquals("VideoEditMain", main.getFunctionTag());
        RecyclerView covers = main.getView().findViewById(R.id.rvCover);
        assertEquals(View.VISIBLE, covers.getVisibility());
        assertEquals(2, covers.getAdapter().getItemCount());
        View cover = covers.getChildAt(0);
        // An ACTION_DOWN with no UP, followed by advancing the main looper's clock 100 ms past the
        // long-press timeout, lets the long press fire on the first cover.
        long now = SystemClock.uptimeMillis();
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditSortDelete", menu.getFunctionTag());

        // rvDrag lists the covers in the sort menu, one per clip.
        RecyclerView list = menu.getView().findViewById(R.id.rvDrag);
        SortDeleteCoverAdapter adapter = (SortDeleteCoverAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // what the list's drag helper calls when a cover is dragged onto the next one and let go
        adapter.setSortMode(true);
        adapter.swapItems(0, 1);
        adapter.onDragCleared(adapter.createViewHolder(list, 0));
        adapter.setSortMode(false);
        assertEquals(second, editor.getEditHelper().getVideoData().getVideoClipList().get(0).getOriginalFilePath());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());

        // Undo on the main history restores the order the photos were picked in.
        VideoActionHandler.INSTANCE.mainActions.undo();
        clips = editor.getEditHelper().getVideoData().getVideoClipList();
        assertEquals(first, clips.get(0).getOriginalFilePath());
        assertEquals(second, clips.get(1).getOriginalFilePath());
        controller.pause().stop().destroy();
    }

    @Test
    public void mainMenuOpensTheEditMenuWhoseConfirmedMirrorUndoes() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_edit).performClick();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditEdit", menu.getFunctionTag());
        // its frame strip shows the photo's three seconds
        RecyclerView frames = menu.getView().findViewById(R.id.rvFrame);
        assertEquals(3, frames.getAdapter().getItemCount());

        // Mirror sets the clip's mirror flag and the track's flip at once, and shows the menu's
        // undo icon.
        menu.getView().findViewById(R.id.ll_mirror).performClick();
        assertTrue(editor.getEditHelper().getVideoData().getVideoClipList().get(0).getMirror());
        assertTrue(editor.getEditHelper().getTrack(0).getFlip() != 0);
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.iv_undo).getVisibility());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        assertTrue(editor.getEditHelper().getVideoData().getVideoClipList().get(0).getMirror());

        // The confirmed mirror is undone from the main history.
        VideoActionHandler.INSTANCE.mainActions.undo();
        assertFalse(editor.getEditHelper().getVideoData().getVideoClipList().get(0).getMirror());
        controller.pause().stop().destroy();
    }

    @Test
    public void mainMenuOpensTheFilterMenuWithItsFilterList() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_effect).performClick();
        // Idling lets the filter menu add its child list fragment.
        shadowOf(Looper.getMainLooper()).idle();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditFilter", menu.getFunctionTag());
        // the filter list shows in the menu's material container
        Fragment list = menu.getChildFragmentManager().findFragmentByTag("FragmentVideoFilterSelector");
        assertTrue(list instanceof VideoFilterFragment);
        // The list's view must be a direct child of the material container.
        assertSame(menu.getView().findViewById(R.id.layout_filter_material_container), list.getView().getParent());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        controller.pause().stop().destroy();
    }

    @Test
    public void editMenuOpensTheSpeedMenuWhoseConfirmedSpeedShortensTheClip() throws Exception {
        // A video entry of 6000 ms; no file is written for it.
        ImageInfo video = new ImageInfo();
        video.setImagePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4").getPath());
        video.setType(ImageInfo.TYPE_VIDEO);
        video.setDuration(6000);
        video.setWidth(64);
        video.setHeight(48);
        ActivityController<VideoEditActivity> controller = openEditor(video);
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_edit).performClick();
        // The speed menu is reached from the edit menu.
        editor.getCurrentMenu().getView().findViewById(R.id.ll_speed).performClick();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditEditSpeed", menu.getFunctionTag());
        // the thumb dragged to the bar's right end (progress 100) is 4x: the bar's label shows
        // the speed as it draws, and the speed applies when the thumb is let go
        shadowOf(Looper.getMainLooper()).idle();
        ColorfulSeekBar bar = menu.getView().findViewById(R.id.sb_speed);
        View thumb = bar.getChildAt(0);
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        float x = thumb.getLeft() + thumb.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down on the thumb's center, a 40 px move, then a move to twice the bar's width, past its
        // right end, where the assertion below expects the progress to stop at 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, bar.getWidth() * 2f, y, 0));
        // The bar is drawn into a throwaway bitmap of at least 1 by 1 px between the last move and
        // the up.
        bar.draw(new Canvas(Bitmap.createBitmap(Math.max(1, bar.getWidth()), Math.max(1, bar.getHeight()), Bitmap.Config.ARGB_8888)));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, bar.getWidth() * 2f, y, 0));
        assertEquals(100, bar.getProgress());
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.tv_duration).getVisibility());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        // Confirm returns to the edit menu, which opened the speed menu.
        assertEquals("VideoEditEdit", editor.getCurrentMenu().getFunctionTag());
        VideoClip clip = editor.getEditHelper().getVideoData().getVideoClipList().get(0);
        assertEquals(4f, clip.getSpeed(), 0.01f);
        // 6000 ms at 4x plays for 6000 / 4 = 1500 ms.
        assertEquals(1500, clip.getDurationMs());
        // The speed change sits on the edit history.
        assertTrue(VideoActionHandler.INSTANCE.editActions.canUndo());
        controller.pause().stop().destroy();
    }

    @Test
    public void editMenuOpensTheCanvasMenuWhoseConfirmedRatioUndoes() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"), photo("second.jpg"));
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_edit).performClick();
        editor.getCurrentMenu().getView().findViewById(R.id.ll_canvas).performClick();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditEditCanvas", menu.getFunctionTag());
        // The 1:1 ratio squares the output at once, so the width equals the height.
        menu.getView().findViewById(R.id.ll_1_1).performClick();
        assertEquals(RatioEnum.RATIO_1_1, editor.getEditHelper().getVideoData().getRatioEnum());
        assertEquals(editor.getEditHelper().getOutputWidth(), editor.getEditHelper().getOutputHeight());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditEdit", editor.getCurrentMenu().getFunctionTag());

        VideoActionHandler.INSTANCE.editActions.undo();
        // Undo puts back the ratio the editor started with.
        assertEquals(RatioEnum.RATIO_ORIGINAL, editor.getEditHelper().getVideoData().getRatioEnum());
        controller.pause().stop().destroy();
    }

    @Test
    public void templateModeOpensTheTemplateMenuWithItsPicker() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        // what the main menu's tip does in template mode
        editor.openMenuByMode();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditTemplate", menu.getFunctionTag());
        // The template picker is a child fragment of the menu, under this tag.
        assertTrue(menu.getChildFragmentManager().findFragmentByTag("VideoTemplateSelectorFragment") != null);
        // Cancel leaves the template menu for the main menu.
        menu.getView().findViewById(R.id.btn_cancel).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gap's icon is drawn on a Canvas
    public void mainMenuOpensTheTransitionMenuWhoseConfirmedTransitionIsKept() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"), photo("second.jpg"));
        VideoEditActivity editor = controller.get();

        // a tap on the gap between the two covers opens the transition menu for the first clip
        RecyclerView covers = editor.getCurrentMenu().getView().findViewById(R.id.rvCover);
        View cover = covers.getChildAt(0);
        // the gap shows the icon of one that takes a transition
        float density = editor.getResources().getDisplayMetrics().density;
        Bitmap drawn = Bitmap.createBitmap(covers.getWidth(), covers.getHeight(), Bitmap.Config.ARGB_8888);
        covers.draw(new Canvas(drawn));
        // One pixel of the default gap icon, decoded from its resource, must match the pixel the
        // strip draws 36 dp down and 4 dp (−8 dp + 12 dp) right of the first cover's right edge.
        assertEquals(BitmapFactory.decodeResource(editor.getResources(), R.drawable.meitu_video_cover_duration_default).getPixel(12, 12),
                drawn.getPixel(cover.getRight() - (int) (8 * density) + (int) (12 * density), (int) (36 * density)));
        long now = SystemClock.uptimeMillis();
        float y = cover.getTop() + cover.getHeight() / 2f;
        // A quick down and up at the first cover's right edge lands on the gap between the two
        // covers.
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cover.getRight(), y, 0));
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, cover.getRight(), y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditTransition", menu.getFunctionTag());
        VideoTranslationFragment picker = (VideoTranslationFragment)
                menu.getChildFragmentManager().findFragmentByTag("FragmentVideoTranslationSelector");
        assertSame(menu.getView().findViewById(R.id.layout_translation_material_container), picker.getView().getParent());

        // what the picker tells its listener when a downloaded transition is tapped
        VideoEditTranslationEntity entity = new VideoEditTranslationEntity();
        // Material 620, not online, with its content directory in the cache.
        entity.materialId = 620L;
        entity.setOnline(false);
        entity.setContentDir(RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/620/");
        // The picker's listener field is private, so reflection fetches it and calls
        // onItemSelected the way the picker's own tap would.
        Field listener = VideoTranslationFragment.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((VideoTranslationFragment.VideoTranslationListener) listener.get(picker)).onItemSelected(entity, true);
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        List<VideoClip> clips = editor.getEditHelper().getVideoData().getVideoClipList();
        // The transition goes on the first clip's end; the second and last clip gets none.
        assertEquals(620L, clips.get(0).getEndTransition().getMaterialId());
        assertEquals(null, clips.get(1).getEndTransition());

        VideoActionHandler.INSTANCE.mainActions.undo();
        assertEquals(null, editor.getEditHelper().getVideoData().getVideoClipList().get(0).getEndTransition());
        controller.pause().stop().destroy();
    }

    @Test
    public void mainMenuOpensTheBeautyMenuWhoseConfirmedSkinLevelIsKept() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();

        editor.getCurrentMenu().getView().findViewById(R.id.menu_beauty).performClick();
        // One second of looper time lets the beauty menu finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AbsMenuFragment menu = editor.getCurrentMenu();
        assertEquals("VideoEditBeauty", menu.getFunctionTag());
        // the skin page shows first, buffing selected: its level follows the slider, dragged to the right end
        ColorfulSeekBar bar = menu.getView().findViewById(R.id.sb_beauty);
        assertEquals(View.VISIBLE, bar.getVisibility());
        View thumb = bar.getChildAt(0);
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        float x = thumb.getLeft() + thumb.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, bar.getWidth() * 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, bar.getWidth() * 2f, y, 0));
        assertEquals(100, bar.getProgress());
        menu.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("VideoEditMain", editor.getCurrentMenu().getFunctionTag());
        // Progress 100 becomes a buffing value of 1.0 in the video data.
        assertEquals(1f, editor.getEditHelper().getVideoData().getBeauty().getBeautyBuffing().getValue(), 0.001f);
        // The editor's save button is shown after confirm.
        assertTrue(editor.findViewById(R.id.video_edit_confirm).isShown());

        VideoActionHandler.INSTANCE.mainActions.undo();
        // Undo removes the beauty settings altogether, since none were set before.
        assertEquals(null, editor.getEditHelper().getVideoData().getBeauty());
        controller.pause().stop().destroy();
    }

    @Test
    public void stickerButtonOpensTheStickerTimelineWhoseTagDragMovesTheStickerAndFrameTapStopsPlaying() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        VideoEditHelper helper = editor.getEditHelper();
        // Start 500 ms and duration 1000 ms, as the later assertions read back; the sticker goes
        // straight into the data's list before the menu opens.
        VideoSticker sticker = VideoSticker.Companion.fromTextEntity(new TextEntity(), 500L, 1000L, null);
        helper.getVideoData().getStickerList().add(sticker);

        editor.getCurrentMenu().getView().findViewById(R.id.menu_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MenuStickerTimelineFragment menu = (MenuStickerTimelineFragment) editor.getCurrentMenu();
        assertEquals("VideoEditStickerTimeline", menu.getFunctionTag());
        ActiveWideTextTagLineView tags = menu.getView().findViewById(R.id.tagView);
        View selectArea = menu.getView().findViewById(R.id.selectAreaView);
        assertSame(sticker, tags.getData().get(0).getTag());
        RecyclerView frames = menu.getView().findViewById(R.id.rvFrame);
        // The timeline's frame strip covers the whole video, rounded up to whole seconds.
        assertEquals((helper.getTotalDurationMs() + 999) / 1000, frames.getAdapter().getItemCount());

        // a tap on the sticker's tag selects it; a long press drags it 500 ms later: the video follows
        float x = tags.timeToX(1000L);
        float y = tags.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, selectArea.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        now = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the down past the long-press timeout starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertFalse(sticker.getTrack_visible()); // the layer view shows the dragged sticker, not its track
        // 500 ms of timeline in pixels, at the play timer's scale.
        float dx = 500L * helper.getPlayTimer().getPxPerMs();
        long later = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(now, later, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(now, later + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Dragging by 500 ms moves the start from 500 to 1000 and keeps the duration, and playback
        // moves to the new start.
        assertEquals(1000L, sticker.getStart());
        assertEquals(1000L, sticker.getDuration());
        assertEquals(1000L, helper.getPlayTime());

        // a tap on the frame strip stops playing and drops the selection
        helper.play();
        now = SystemClock.uptimeMillis();
        frames.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, frames.getWidth() / 2f, 10f, 0));
        frames.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, frames.getWidth() / 2f, 10f, 0));
        // The tap stopped playback, hid the select area and cleared the active tag.
        assertTrue(helper.isIdle());
        assertEquals(View.GONE, selectArea.getVisibility());
        assertEquals(null, tags.getActiveItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void stickerTimelineRightEdgeDragLengthensTheSticker() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        VideoEditHelper helper = editor.getEditHelper();
        VideoSticker sticker = VideoSticker.Companion.fromTextEntity(new TextEntity(), 500L, 1000L, null);
        helper.getVideoData().getStickerList().add(sticker);
        editor.getCurrentMenu().getView().findViewById(R.id.menu_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MenuStickerTimelineFragment menu = (MenuStickerTimelineFragment) editor.getCurrentMenu();
        ActiveWideTextTagLineView tags = menu.getView().findViewById(R.id.tagView);
        SelectAreaView selectArea = menu.getView().findViewById(R.id.selectAreaView);

        // a tap selects the sticker's tag; its select area's right handle dragged 500 ms later
        float x = tags.timeToX(1000L);
        float y = tags.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, selectArea.getVisibility());
        PlayTimer timer = helper.getPlayTimer();
        // The select area is centered on the current play time; the right handle's x is half its
        // width, plus the pixels from the current time to the sticker's end at 1500 ms, less the
        // end offset, plus 2 px.
        float right = selectArea.getWidth() / 2f + timer.timeToX(1500L) - timer.timeToX(timer.getTime())
                - selectArea.getOffsetEnd() + 2f;
        // Just over 500 ms of timeline in pixels; the assertions expect the end to move from 1500
        // to 2000 while the start stays at 500.
        float dx = 500.5f * timer.getPxPerMs();
        now = SystemClock.uptimeMillis();
        selectArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, y, 0));
        selectArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, right + dx, y, 0));
        selectArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, right + dx, y, 0));
        assertEquals(500L, sticker.getStart());
        assertEquals(1500L, sticker.getDuration());
        controller.pause().stop().destroy();
    }

    /**
     * Writes a 64 by 48 magenta JPEG of that name into the cache, replacing any earlier file of
     * the same name, and returns an ImageInfo with that path and size.
     */
    private static ImageInfo photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo photo = new ImageInfo();
        photo.setImagePath(file.getPath());
        photo.setWidth(64);
        photo.setHeight(48);
        return photo;
    }

    /** The editor as the album opens it with the picked photos. */
    private static ActivityController<VideoEditActivity> openEditor(ImageInfo... photos) {
        // A bare Activity plays the album: startNormal records its intent on it, and the intent is
        // then replayed into a fully set-up editor.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditActivity.startNormal(album, Arrays.asList(photos), true, "album");
        return Robolectric.buildActivity(VideoEditActivity.class, shadowOf(album).getNextStartedActivity()).setup();
    }

    @Test
    public void cameraHandsItsRecordedClipsToTheEditor() {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        // The camera hands over a player model with one recorded path; no file is written for it,
        // and the editor is expected to make it a single video clip.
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

    @Test
    public void okSavesTheVideoIntoTheSaveFolderAndOpensTheSaveAndSharePage() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"));
        VideoEditActivity editor = controller.get();
        // Tapping confirm saves the video and starts SaveAndShareActivity for a result.
        editor.findViewById(R.id.video_edit_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult page = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SaveAndShareActivity.class.getName(), page.intent.getComponent().getClassName());
        // The page is told that it shows a video.
        assertTrue(page.intent.getBooleanExtra(SaveAndShareActivity.EXTRA_IS_VIDEO, false));
        // The save path in the page's extras must be a real file in the folder that ExportSession
        // picks for new videos.
        File saved = new File(page.intent.getStringExtra(SaveAndShareActivity.EXTRA_SAVE_PIC_PATH));
        assertTrue(saved.isFile());
        assertEquals(new File(ExportSession.generateVideoPath()).getParent(), saved.getParent());
        // the save kept the draft too
        assertEquals(editor.getEditHelper().getVideoData().getId(), keptDrafts().get(0).getId());

        // done on the page ends the edit
        shadowOf(editor).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingKeepsTheDraftWhichTheAlbumsDraftTabReopens() throws Exception {
        ActivityController<VideoEditActivity> controller = openEditor(photo("clip.jpg"), photo("second.jpg"));
        VideoEditActivity editor = controller.get();
        String id = editor.getEditHelper().getVideoData().getId();
        // Cancel finishes the editor, and the draft is read back once the activity is destroyed.
        editor.findViewById(R.id.video_edit_cancel).performClick();
        assertTrue(editor.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(id, keptDrafts().get(0).getId());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PageAlbumActivity.launch(home, true, true);
        PageAlbumActivity album = Robolectric.buildActivity(PageAlbumActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The draft tab is a child of the thumbnail page; drafts stays null if none is found.
        DraftFragment drafts = null;
        for (Fragment page : album.getSupportFragmentManager().findFragmentByTag("PageThumbnailFragment")
                .getChildFragmentManager().getFragments()) {
            if (page instanceof DraftFragment) {
                drafts = (DraftFragment) page;
            }
        }
        RecyclerView list = drafts.getView().findViewById(R.id.recyclerView);
        DraftAdapter adapter = (DraftAdapter) list.getAdapter();
        // Drafts load off the main thread, so the adapter is polled until it has items.
        waitFor(() -> adapter.getItemCount() > 0);
        assertEquals(id, adapter.getItems().get(0).getId());
        assertEquals(View.GONE, drafts.getView().findViewById(R.id.tv_empty).getVisibility());

        // a tap on the draft opens it in the editor again, with its clips
        RecyclerView.Adapter<RecyclerView.ViewHolder> items = (RecyclerView.Adapter) adapter;
        // Binding item 0 before the click ties the view to the first draft.
        RecyclerView.ViewHolder item = items.createViewHolder(list, 0);
        items.bindViewHolder(item, 0);
        item.itemView.performClick();
        ActivityController<VideoEditActivity> reopened =
                Robolectric.buildActivity(VideoEditActivity.class, shadowOf(album).getNextStartedActivity()).setup();
        VideoData data = reopened.get().getEditHelper().getVideoData();
        assertEquals(id, data.getId());
        assertEquals(2, data.getVideoClipList().size());
        // The reopened data carries the same id and both clips, and is marked as draft-based.
        assertTrue(data.isDraftBased());
        reopened.pause().stop().destroy();
    }

    @Test
    public void leavingTwoEditorsOneAfterTheOtherKeepsBothDrafts() throws Exception {
        ActivityController<VideoEditActivity> first = openEditor(photo("clip.jpg"));
        ActivityController<VideoEditActivity> second = openEditor(photo("second.jpg"));
        String firstId = first.get().getEditHelper().getVideoData().getId();
        String secondId = second.get().getEditHelper().getVideoData().getId();
        // Both editors are cancelled before either one is destroyed.
        first.get().findViewById(R.id.video_edit_cancel).performClick();
        second.get().findViewById(R.id.video_edit_cancel).performClick();
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        List<String> kept = new ArrayList<>();
        for (VideoData draft : keptDrafts()) {
            kept.add(draft.getId());
        }
        // The draft of the editor opened and left second is listed first.
        assertEquals(Arrays.asList(secondId, firstId), kept);
    }

    /** Idles the main looper while background tasks run, until done holds or about 5 s pass. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round checks done, sleeps 50 ms of wall clock and runs what the main looper has
        // queued; after 100 rounds it returns whether or not done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The kept drafts, once the store has written them. */
    private static List<VideoData> keptDrafts() throws InterruptedException {
        // Up to 20 loads: each one gathers the store's callback into kept and waits for it, the
        // first non-empty list is returned, and an empty list is returned if none comes.
        for (int i = 0; i < 20; i++) {
            List<List<VideoData>> kept = new ArrayList<>();
            // The callback hands over one list of drafts, and kept collects whatever calls arrive.
            VideoDataStore.Companion.load(false, kept::add);
            waitFor(() -> !kept.isEmpty());
            if (!kept.isEmpty() && !kept.get(0).isEmpty()) {
                return kept.get(0);
            }
        }
        return Collections.emptyList();
    }
}
