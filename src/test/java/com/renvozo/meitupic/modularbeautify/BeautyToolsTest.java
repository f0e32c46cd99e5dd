package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.common.BitmapCache;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.framework.R;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.meitupic.modularbeautify.buffing.ActivityBuffing;
import com.renvozo.meitupic.modularbeautify.stretch.EffectLinearStretch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import ry.AssetFolders;

/** The beauty tools: each opens from the beauty hub on the picked picture, and cancel closes it. */
@RunWith(RobolectricTestRunner.class)
public class BeautyToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private <T extends Activity> T open(int label, Class<T> tool) throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, label);
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tool, intent).setup().get();
    }

    /** As a user does, waits for the picture to load (the progress dialog of the tool's start). */
    private static void awaitPicture() throws InterruptedException {
        for (int i = 0; i < 150 && (i < 15 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void cancelCloses(Activity activity) throws InterruptedException {
        awaitPicture();
        activity.findViewById(R.id.btn_cancel).performClick();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }

    @Test
    public void skinSmoothing() throws Exception {
        cancelCloses(open(R.string.hub_tool_buffing, ActivityBuffing.class));
    }

    @Test
    public void skinTone() throws Exception {
        cancelCloses(open(R.string.hub_tool_skin_color, ActivitySkinColorAdjust.class));
    }

    @Test
    public void skinToneKeepsItsValueWhenTheWhiteningThumbIsOnlyTouched() throws Exception {
        ActivitySkinColorAdjust activity = open(R.string.hub_tool_skin_color, ActivitySkinColorAdjust.class);
        awaitPicture();
        // The tone bar pulled to its end; then the whitening thumb, at its start, touched and let go unmoved.
        SeekBar tone = activity.findViewById(R.id.seekbar_fuse);
        SeekBar whitening = activity.findViewById(R.id.seekbar_white);
        float y = tone.getHeight() / 2f;
        tone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tone.getWidth() - 1, y, 0));
        tone.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, tone.getWidth() - 1, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        whitening.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 0, y, 0));
        whitening.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Each bar's value goes to its own adjustment: whitening first, then the tone.
        int[] values = ReflectionHelpers.getField(activity, "adjustValues");
        assertEquals(whitening.getProgress(), values[0]);
        assertEquals(tone.getProgress(), values[1]);
        assertTrue(tone.getProgress() > 50);
        cancelCloses(activity);
    }

    @Test
    public void acne() throws Exception {
        cancelCloses(open(R.string.hub_tool_acne, QuDouQuBanActivity.class));
    }

    @Test
    public void biggerEyes() throws Exception {
        cancelCloses(open(R.string.hub_tool_zoom_eyes, ZoomEyesActivity.class));
    }

    @Test
    public void darkCircles() throws Exception {
        cancelCloses(open(R.string.hub_tool_dark_circles, RemoveBlackEyesActivity.class));
    }

    @Test
    public void darkCirclesMagnifierGoesWithACancelledStroke() throws Exception {
        RemoveBlackEyesActivity activity = open(R.string.hub_tool_dark_circles, RemoveBlackEyesActivity.class);
        awaitPicture();
        // A finger lands on the picture and the system cancels the gesture (a parent takes it).
        View photo = activity.findViewById(R.id.img_photo);
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // No magnifier is left on screen.
        PopupWindow magnifier = ReflectionHelpers.getField(ReflectionHelpers.getField(photo, "touchListener"), "popupWindow");
        assertFalse(magnifier.isShowing());
        cancelCloses(activity);
    }

    @Test
    public void slim() throws Exception {
        cancelCloses(open(R.string.hub_tool_slim, SlimFaceActivity.class));
    }

    @Test
    public void taller() throws Exception {
        cancelCloses(open(R.string.hub_tool_heighten, ActivityHeighten.class));
    }

    @Test
    public void tallerClosesWhenThePhoneHasNoRoomLeft() throws Exception {
        // 40 KB free, under the 20 MB an edit needs: the tool says so and closes two seconds later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        ActivityHeighten activity = open(R.string.hub_tool_heighten, ActivityHeighten.class);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }

    @Test
    public void tallerKeepsTheStretchItShows() throws Exception {
        // A picture taller than the tool's preview (a 320 x 470 screen), shown fitted in it.
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_heighten, 120, 600);
        ImageProcessProcedure hub = BitmapCache.weakProcedureCache.get(intent.getStringExtra("extra_process_source_procedure_id")).get();
        int picked = hub.getProcessedImage().getHeight();
        ActivityHeighten activity = Robolectric.buildActivity(ActivityHeighten.class, intent).setup().get();
        awaitPicture();
        // The stretch bar pulled to its end stretches the band between the two lines; OK keeps it.
        View bar = activity.findViewById(R.id.heighten_seekbar);
        float x = bar.getWidth() - 1;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The hub's picture is taller, in the proportions of the stretched one the tool showed.
        Bitmap shown = ((EffectLinearStretch) ReflectionHelpers.getField(activity, "slice")).getBitmap();
        NativeBitmap kept = hub.getProcessedImage();
        assertTrue(kept.getHeight() > picked);
        assertEquals((float) shown.getHeight() / shown.getWidth(), (float) kept.getHeight() / kept.getWidth(), 0.05f);
        BrightEyesActivityTest.awaitBackgroundWork();
    }

    @Test
    public void hairline() throws Exception {
        HairActivity activity = open(R.string.hub_tool_hair, HairActivity.class);
        assertEquals(activity.getString(R.string.meitu_hair__module_hair_increament),
                ((TextView) activity.findViewById(R.id.tv_intensity)).getText().toString());
        cancelCloses(activity);
    }

    @Test
    public void highlightPen() throws Exception {
        HighlightPenActivity activity = open(R.string.hub_tool_highlight, HighlightPenActivity.class);
        // The eraser hides the colours and the intensity bar; the pen brings them back.
        activity.findViewById(R.id.radio_two).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rv_color_picker).getVisibility());
        activity.findViewById(R.id.radio_one).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_seekbar).getVisibility());
        cancelCloses(activity);
    }

    @Test
    public void highlightPenTakesAStroke() throws Exception {
        HighlightPenActivity activity = open(R.string.hub_tool_highlight, HighlightPenActivity.class);
        awaitPicture();
        // A finger drawn across the picture, on the view laid over it (up_show_view), which takes
        // its touches: the magnifier follows it from a corner and the stroke can be undone.
        View photo = activity.findViewById(R.id.up_show_view);
        View undo = activity.findViewById(R.id.btn_undo);
        float x = photo.getWidth() / 4f;
        float y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // a finger's moves come some ms apart (the view waits a moment for a second finger)
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            photo.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x + step * x / 5, y, 0));
        }
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 3 * x, y, 0));
        for (int i = 0; i < 100 && !undo.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.findViewById(R.id.magnifier_frame_view).getLayoutParams().width > 1);
        assertTrue(undo.isEnabled());
        cancelCloses(activity);
    }

    @Test
    @Config(shadows = AssetFolders.class)
    public void highlightPenListsItsColours() throws Exception {
        HighlightPenActivity activity = open(R.string.hub_tool_highlight, HighlightPenActivity.class);
        awaitPicture();
        // One colour for each of the packaged colour materials (highlight/material/1001, 2001, 3001).
        RecyclerView colours = activity.findViewById(R.id.rv_color_picker);
        for (int i = 0; i < 100 && (colours.getAdapter() == null || colours.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, colours.getAdapter().getItemCount());
        cancelCloses(activity);
    }

    @Test
    public void glFaceSlim() throws Exception {
        GLSlimFaceActivity activity = open(R.string.hub_tool_face_slim, GLSlimFaceActivity.class);
        awaitPicture();
        // One finger dragged across the picture is one warp step, which can be undone.
        View photo = activity.findViewById(R.id.img_photo);
        View undo = activity.findViewById(R.id.btn_undo);
        assertFalse(undo.isEnabled());
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + 30, y, 0));
        for (int i = 0; i < 100 && !undo.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(undo.isEnabled());
        cancelCloses(activity);
    }

    @Test
    public void wrinkles() throws Exception {
        cancelCloses(open(R.string.hub_tool_wrinkle, RemoveWrinkleActivity.class));
    }
}
