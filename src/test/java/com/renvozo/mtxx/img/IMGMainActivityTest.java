package com.renvozo.mtxx.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvozo.common.BitmapCache;
import com.mt.mtxx.mtxx.share.SaveAndShareActivity;
import com.renvozo.framework.R;
import com.renvozo.meitupic.modularembellish.IMGEditActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.async.DetailLayoutListener;
import app.bridge.ModuleBridge;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 40 x 30 picture of black and white stripes, two pixels wide. */
    private String image() throws Exception {
        File file = folder.newFile("picked.jpg");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                picture.setPixel(x, y, x / 2 % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    private static Bitmap shownPicture(ToolHubActivity hub) {
        return ((BitmapDrawable) ((ImageView) hub.findViewById(R.id.tool_hub_image)).getDrawable()).getBitmap();
    }

    private IMGMainActivity openedHub() {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(IMGMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IMGMainActivity.class, intent).setup().get();
    }

    @Test
    public void hubShowsThePickedImageAndOpensAToolOnIt() throws Exception {
        String path = image();
        assertTrue(IMGMainActivity.startIMGMainActivity(caller, path, false, true));
        IMGMainActivity hub = openedHub();

        LinearLayout tools = hub.findViewById(R.id.tool_hub_tools);
        assertEquals(15, tools.getChildCount());
        Button filter = (Button) tools.getChildAt(3);
        assertEquals(hub.getString(R.string.style_effect), filter.getText().toString());
        filter.performClick();

        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.renvozo.meitupic.modularembellish.filter.ActivityFilter", tool.getComponent().getClassName());
        // The tool starts from the hub's procedure, found under the id it is given.
        String procedureId = tool.getStringExtra("extra_process_source_procedure_id");
        assertEquals(hub.procedure, BitmapCache.weakProcedureCache.get(procedureId).get());
    }

    /** Presses the hub's button with the label and starts the tool it opens, as the system does. */
    private static <T extends Activity> ActivityController<T> openTool(ToolHubActivity hub, int label, Class<T> tool) {
        LinearLayout tools = hub.findViewById(R.id.tool_hub_tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            View child = tools.getChildAt(i);
            if (child instanceof Button && hub.getString(label).contentEquals(((Button) child).getText())) {
                child.performClick();
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(tool.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(tool, started.intent).setup();
    }

    /** Waits for a tool's background OK to close it, then hands its result back to the hub. */
    private static void returnToHub(ToolHubActivity hub, ActivityController<? extends Activity> tool) throws Exception {
        Activity activity = tool.get();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(hub).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        tool.pause().stop().destroy();
    }

    /** Opens the edit tool on the hub's picture, crops it to the ratio button's ratio and returns with OK. */
    private static void crop(ToolHubActivity hub, int ratio) throws Exception {
        ActivityController<IMGEditActivity> edit = openTool(hub, R.string.hub_tool_edit, IMGEditActivity.class);
        edit.get().findViewById(ratio).performClick();
        edit.get().findViewById(R.id.btn_ok).performClick();
        returnToHub(hub, edit);
    }

    @Test
    public void eachToolEditsTheHubsPictureAndTheSaveKeepsBothEdits() throws Exception {
        String path = image();
        IMGMainActivity.startIMGMainActivity(caller, path, false, true);
        IMGMainActivity hub = openedHub();

        // 1:1 makes the 40 x 30 picture 30 x 30 (its middle); the hub shows the tool's result.
        crop(hub, R.id.cut_1_1);
        Bitmap square = shownPicture(hub);
        assertEquals(30, square.getWidth());
        assertEquals(30, square.getHeight());

        // 16:9 then starts from that square, not from the picked file (which would give 40 x 22).
        crop(hub, R.id.cut_16_9);

        // Save writes the picture with both edits and opens the save-and-share page on it.
        hub.findViewById(R.id.tool_hub_save).performClick();
        ShadowActivity.IntentForResult page = null;
        for (int i = 0; i < 250 && page == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(hub).peekNextStartedActivityForResult();
            page = next != null && next.intent.getComponent().getClassName().equals(SaveAndShareActivity.class.getName())
                    ? next : null;
        }
        assertNotNull(page);
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap saved = BitmapFactory.decodeFile(page.intent.getStringExtra("extra_last_save_path"));
        assertEquals(30, saved.getWidth());
        assertEquals(17, saved.getHeight());
        // Its pixels are the square's, which the first crop took from the middle of the picked
        // stripes: they no longer line up with the picked picture's.
        Bitmap input = BitmapFactory.decodeFile(path);
        int movedColumns = 0;
        for (int x = 0; x < 30; x++) {
            assertEquals(Color.red(square.getPixel(x, 0)), Color.red(saved.getPixel(x, 0)), 40);
            if (Math.abs(Color.red(saved.getPixel(x, 0)) - Color.red(input.getPixel(x, 0))) > 128) {
                movedColumns++;
            }
        }
        assertTrue(movedColumns >= 10);
    }

    @Test
    public void redirectWithASubModuleOpensItsToolAtOnce() throws Exception {
        String path = image();
        IMGMainActivity.startEditWithModuleId(caller, path, 123L, true);
        IMGMainActivity hub = openedHub();

        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.renvozo.meitupic.modularembellish.ActivityZalvaRia", tool.getComponent().getClassName());
        assertEquals(path, tool.getStringExtra("extra_edit_image_filepath"));
    }

    @Test
    public void aTipsTryOpensTheToolItNamesWithItsMaterial() throws Exception {
        String path = image();
        // A tip's Try (TipsDetailActivity) that names the magic pen (sub-module 105) and one of its
        // pens opens the album with what it names.
        ModuleBridge.applyMaterial(caller, null, "tip", 11, 105, 1014, 0, 0, new long[]{10149019L}, false, true, false);
        ShadowActivity.IntentForResult album = shadowOf(caller).getNextStartedActivityForResult();
        // The album hands the picked picture back with its own intent's extras, to the callback it was given.
        Activity albumScreen = Robolectric.buildActivity(Activity.class).setup().get();
        Intent picked = new Intent().putExtras(album.intent)
                .putExtra("key_take_photo_in_album_result_path", path).putExtra("key_take_photo_in_album", true);
        new DetailLayoutListener().onAlbumResult(albumScreen, album.requestCode, Activity.RESULT_OK, picked);

        Intent hubIntent = shadowOf(albumScreen).getNextStartedActivity();
        IMGMainActivity hub = Robolectric.buildActivity(IMGMainActivity.class, hubIntent).setup().get();
        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.renvozo.meitupic.modularembellish.pen.IMGObvaVikActivity", tool.getComponent().getClassName());
        assertArrayEquals(new long[]{10149019L}, tool.getLongArrayExtra("extra_function_material_ids"));
        assertEquals(hub.procedure, BitmapCache.weakProcedureCache.get(tool.getStringExtra("extra_process_source_procedure_id")).get());
    }

    @Test
    public void noImageNoHub() {
        assertFalse(IMGMainActivity.startIMGMainActivity(caller, null, false, true));
    }
}
