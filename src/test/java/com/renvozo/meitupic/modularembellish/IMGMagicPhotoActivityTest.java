/*
 * Robolectric tests of the magic-photo screen, run under ry.VideoCoreRunner. Each screen test
 * opens the tool, from a hub intent or through the hub itself, and waits with
 * CommunityServer.idleUntil until animationPlayer stops processing before touching anything.
 * Touches go straight to the daub view, and the main looper is then idled so posted work runs
 * before the asserts. The tests cover painting and undoing a path, the proportions a diagonal path
 * is stored in, file eviction across six MagicPhotoCache keys, the built-in template, and a round
 * trip back to the hub.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.modularembellish.magicphoto.DaubFragment;
import com.renvozo.meitupic.modularembellish.magicphoto.MagicPhotoCache;
import com.renvozo.meitupic.modularembellish.magicphoto.MagicPhotoFragment;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ry.MaterialLists;

import java.io.File;
import java.util.List;

@RunWith(ry.VideoCoreRunner.class)
public class IMGMagicPhotoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnThePictureAndAPaintedPathShowsThePlayerUntilItIsUndone() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_photo_title, IMGMagicPhotoActivity.class);
        ActivityController<IMGMagicPhotoActivity> controller = Robolectric.buildActivity(IMGMagicPhotoActivity.class, intent).setup();
        IMGMagicPhotoActivity magicPhoto = controller.get();
        // The player gets ready on the video core's thread.
        CommunityServer.idleUntil(() -> !magicPhoto.animationPlayer.isProcessing());

        // The picked picture, with the templates page first.
        ImageView picture = magicPhoto.findViewById(R.id.iv_magic_photo_picture);
        // The picked picture is 64 pixels wide, so a 64-wide bitmap in the view shows the picture
        // itself arrived unresized.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertFalse(page(magicPhoto, MagicPhotoFragment.class).isHidden());

        // On the paint page, a path drawn across the picture is animated: the player shows, and the
        // magic-photo player takes the strokes as its ten-second fluid effect.
        magicPhoto.findViewById(R.id.tab_daub).performClick();
        assertFalse(page(magicPhoto, DaubFragment.class).isHidden());
        assertTrue(page(magicPhoto, MagicPhotoFragment.class).isHidden());
        View daubView = magicPhoto.findViewById(R.id.daub_view);
        float x = daubView.getWidth() / 2f;
        float y = daubView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The stroke keeps to one row: down at x-30, moves at x-15, x, x+15 and x+30, up at x+30,
        // a 60-pixel horizontal path through the view's centre.
        daubView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        for (int step = -15; step <= 30; step += 15) {
            daubView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + step, y, 0));
        }
        daubView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + 30, y, 0));
        // Runs what the touch handling posted to the main thread, so the buttons and the player
        // reflect the finished stroke.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView undo = magicPhoto.findViewById(R.id.btn_undo);
        // getCreatedFromResId names the resource the undo button's drawable came from, so this
        // checks the icon it switched to.
        assertEquals(R.drawable.meitu_magicphoto__daub_undo, shadowOf(undo.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, magicPhoto.findViewById(R.id.iv_animation_play).getVisibility());
        assertTrue(((SeekBar) magicPhoto.findViewById(R.id.sb_speed)).isEnabled());
        assertTrue(magicPhoto.animationPlayer.hasEffectItemsApplied());
        assertEquals(10000L, magicPhoto.animationPlayer.getPhotoInfo().getDuration());

        // Undo takes the path back: nothing is left to animate, and the tip says what was undone.
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // INVISIBLE, not GONE: the play button keeps its place in the layout once no path is left.
        assertEquals(View.INVISIBLE, magicPhoto.findViewById(R.id.iv_animation_play).getVisibility());
        assertFalse(magicPhoto.animationPlayer.hasEffectItemsApplied());
        assertEquals(magicPhoto.getString(R.string.magic_photo_edit_daub_animation_path_undo), ShadowToast.getTextOfLatestToast());
        ImageView redo = magicPhoto.findViewById(R.id.btn_redo);
        assertEquals(R.drawable.meitu_magicphoto__daub_redo, shadowOf(redo.getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();
    }

    /** Paths are kept as fractions of the 64 x 48 picture: a 45 degree drag covers 4/3 as much of its height as of its width. */
    @Test
    public void aDiagonalPathIsStoredInThePicturesProportions() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_photo_title, IMGMagicPhotoActivity.class);
        ActivityController<IMGMagicPhotoActivity> controller = Robolectric.buildActivity(IMGMagicPhotoActivity.class, intent).setup();
        IMGMagicPhotoActivity magicPhoto = controller.get();
        CommunityServer.idleUntil(() -> !magicPhoto.animationPlayer.isProcessing());
        magicPhoto.findViewById(R.id.tab_daub).performClick();
        // Lets the work posted by the tab switch run before the daub view's size is read below.
        shadowOf(Looper.getMainLooper()).idle();

        View daubView = magicPhoto.findViewById(R.id.daub_view);
        float x = daubView.getWidth() / 2f;
        float y = daubView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Diagonal drag: both coordinates move by the same amounts, from (x-30, y-30) to (x+30,
        // y+30), so on screen it covers 60 pixels across and 60 down.
        daubView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - 30, y - 30, 0));
        for (int step = -15; step <= 30; step += 15) {
            daubView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + step, y + step, 0));
        }
        daubView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The only stroke drawn is action 0; its points are fractions of the picture, not view
        // pixels.
        List<PointF> points = magicPhoto.daubActionChannel.getActions().get(0).points;
        PointF first = points.get(0);
        PointF last = points.get(points.size() - 1);
        // With the picture shown at one scale s, 60 screen pixels are 60/(64s) of its width and
        // 60/(48s) of its height, so dy/dx = 64/48 ≈ 1.33, checked to within 0.01.
        assertEquals(64f / 48f, (last.y - first.y) / (last.x - first.x), 0.01f);
        controller.pause().stop().destroy();
    }

    /** Six pictures opened in turn: the oldest one's cached files go, its pixelized image too, so its key starts afresh. */
    @Test
    public void theOldestOfSixPicturesLeavesNoPixelizedImageBehind() throws Exception {
        // Key 1 is opened first, so it is the oldest once keys 2 to 6 follow.
        new MagicPhotoCache(1);
        // The pixelized image of key 1 is made by hand in the imgCache folder so that its removal
        // can be observed.
        File pixelized = new File(StoragePaths.getMagicPhotoDir() + File.separator + "imgCache", "1_pixelize");
        pixelized.createNewFile();
        assertTrue(pixelized.exists());
        // Five more keys make six pictures in all; after the sixth, the oldest's files, this one
        // included, are expected to be gone.
        for (int key = 2; key <= 6; key++) {
            new MagicPhotoCache(key);
        }
        assertFalse(pixelized.exists());
    }

    @Test
    public void theTemplatePageListsTheBuiltInTemplateWhichATapApplies() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_photo_title, IMGMagicPhotoActivity.class);
        ActivityController<IMGMagicPhotoActivity> controller = Robolectric.buildActivity(IMGMagicPhotoActivity.class, intent).setup();
        IMGMagicPhotoActivity magicPhoto = controller.get();
        CommunityServer.idleUntil(() -> !magicPhoto.animationPlayer.isProcessing());
        RecyclerView templates = magicPhoto.findViewById(R.id.rv_template);
        // the original picture, then the shipped template (MelteNor/1018), copied out of the assets as its entity reads it
        CommunityServer.idleUntil(() -> templates.getAdapter() != null && templates.getAdapter().getItemCount() > 1);
        assertEquals(2, templates.getAdapter().getItemCount());
        // a tap applies it to the picture's animation
        assertTrue(MaterialLists.tap(templates, 10181001L));
        // Applying the template finishes later; the wait ends once the player holds a current
        // entity.
        CommunityServer.idleUntil(() -> magicPhoto.animationPlayer.getCurrentEntity() != null);
        assertEquals(10181001L, magicPhoto.animationPlayer.getCurrentEntity().getMaterialId());
        controller.pause().stop().destroy();
    }

    @Test
    public void startsFromTheHubsPictureAndOkHandsItBack() throws Exception {
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), Color.BLACK);
        // The hub's picture is no longer the picked file's: the edit tool cut it square (48 x 48).
        ActivityController<IMGEditActivity> edit = EmbellishHub.startTool(hub, R.string.hub_tool_edit, IMGEditActivity.class);
        // A 1:1 cut of the 64 x 48 picture keeps the shorter side, giving 48 x 48.
        edit.get().findViewById(R.id.cut_1_1).performClick();
        edit.get().findViewById(R.id.btn_ok).performClick();
        EmbellishHub.returnToHub(hub, edit);

        ActivityController<IMGMagicPhotoActivity> tool = EmbellishHub.startTool(hub, R.string.magic_photo_title, IMGMagicPhotoActivity.class);
        CommunityServer.idleUntil(() -> !tool.get().animationPlayer.isProcessing());
        ImageView picture = tool.get().findViewById(R.id.iv_magic_photo_picture);
        // 48 rather than the file's 64 shows the tool was given the hub's current picture.
        assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        tool.get().findViewById(R.id.btn_ok).performClick();
        // closes with OK; the hub shows and saves the picture it handed back
        EmbellishHub.returnToHub(hub, tool);
        // The saved bitmap keeps the 48 x 48 square, so the picture OK handed back reached the hub
        // at that size.
        Bitmap saved = EmbellishHub.save(hub);
        assertEquals(48, saved.getWidth());
        assertEquals(48, saved.getHeight());
    }

    /**
     * Returns the first fragment in the support manager that is an instance of type, subclasses
     * included; with none, an AssertionError names the class, so the test fails plainly instead of
     * on a null.
     */
    private static Fragment page(IMGMagicPhotoActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
