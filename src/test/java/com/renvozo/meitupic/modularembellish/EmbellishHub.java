package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.mtxx.global.config.AppPaths;
import com.mt.mtxx.mtxx.share.SaveAndShareActivity;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.mtxx.img.ToolHubActivity;
import com.renvozo.toolcollection.videoeditor.TipsDetailActivity;
import com.renvozo.toolcollection.videoeditor.bean.TipsBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.async.DetailLayoutListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Test helper: a picked picture opened in the embellish hub, the tool that a hub button starts, its return and the hub's save. */
public final class EmbellishHub {
    private EmbellishHub() {
    }

    public static Intent openTool(File dir, int labelRes, Class<?> tool) throws IOException, InterruptedException {
        IMGMainActivity hub = openHub(dir, Color.BLACK);
        pressTool(hub, labelRes);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        assertEquals(new File(dir, "picked.jpg").getAbsolutePath(), intent.getStringExtra("extra_edit_image_filepath"));
        return intent;
    }

    /**
     * A tip's page (TipsDetailActivity) showing the jump, its Try, the album's pick of a picture (as the album hands
     * it back) and the hub that opens on it: the intent of the tool the hub starts.
     */
    public static Intent tryTip(File dir, TipsBean.DataListBean.DetailListBean.JumpBean jump) throws IOException, InterruptedException {
        File picture = pickedPicture(dir, Color.BLACK);
        TipsBean.DataListBean tip = new TipsBean.DataListBean();
        tip.detail_list = List.of(new TipsBean.DataListBean.DetailListBean());
        tip.detail_list.get(0).jump = jump;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        TipsDetailActivity.startActivity(home, tip, 0);
        TipsDetailActivity page = Robolectric.buildActivity(TipsDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        page.findViewById(com.renvozo.toolcollection.videoeditor.R.id.btn_try).performClick();
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        Activity albumScreen = Robolectric.buildActivity(Activity.class).setup().get();
        new DetailLayoutListener().onAlbumResult(albumScreen, album.requestCode, Activity.RESULT_OK, new Intent().putExtras(album.intent)
                .putExtra("key_take_photo_in_album_result_path", picture.getAbsolutePath()).putExtra("key_take_photo_in_album", true));
        IMGMainActivity hub = Robolectric.buildActivity(IMGMainActivity.class, shadowOf(albumScreen).getNextStartedActivity()).setup().get();
        return shadowOf(hub).getNextStartedActivity();
    }

    /** A GL view's renderer with its surface made (the display's part, which the test plays): the test draws its frames. */
    public static MTRenderer surfacedRenderer(View glView) throws ReflectiveOperationException {
        Field gl = GLSurfaceView.class.getDeclaredField("mRenderer");
        gl.setAccessible(true);
        MTRenderer renderer = (MTRenderer) gl.get(glView);
        renderer.onSurfaceCreated(null, null);
        return renderer;
    }

    /** The hub (IMGMainActivity) opened, as the album does, on a picked 64 x 48 picture of one colour. */
    public static IMGMainActivity openHub(File dir, int colour) throws IOException, InterruptedException {
        File picture = pickedPicture(dir, colour);
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(IMGMainActivity.startIMGMainActivity(album, picture.getAbsolutePath(), false, true));
        return Robolectric.buildActivity(IMGMainActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
    }

    /**
     * Background work may meet a native engine this build lacks, or a stand-in's camera or GL thread: what it
     * throws off the test's thread is printed instead of reaching the crash reporter, which would exit the test JVM.
     * The reporter is installed by App's background start: wait for it first.
     */
    public static void printBackgroundCrashes() throws InterruptedException {
        ThreadPoolExecutor appStart = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 250 && appStart.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        Thread testThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread != testThread || crashReporter == null) {
                e.printStackTrace();
            } else {
                crashReporter.uncaughtException(thread, e);
            }
        });
    }

    private static File pickedPicture(File dir, int colour) throws IOException, InterruptedException {
        // The app's start (App.onCreate) sets up the working directories the tools write to.
        AppPaths.initDirectories(RuntimeEnvironment.getApplication());
        printBackgroundCrashes();
        File picture = new File(dir, "picked.jpg");
        Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picked.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    private static void pressTool(ToolHubActivity hub, int labelRes) {
        String label = hub.getString(labelRes);
        LinearLayout tools = hub.findViewById(com.renvozo.framework.R.id.tool_hub_tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            if (tools.getChildAt(i) instanceof Button && label.contentEquals(((Button) tools.getChildAt(i)).getText())) {
                tools.getChildAt(i).performClick();
            }
        }
    }

    /** Presses the hub's button with the label and starts the tool it opens for a result, as the system does. */
    public static <T extends Activity> ActivityController<T> startTool(ToolHubActivity hub, int labelRes, Class<T> tool) {
        pressTool(hub, labelRes);
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(tool.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(tool, started.intent).setup();
    }

    /** Waits (up to 10 s) for the tool to close with OK and hands its result back to the hub. */
    public static void returnToHub(ToolHubActivity hub, ActivityController<? extends Activity> tool) throws InterruptedException {
        Activity activity = tool.get();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(hub).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        tool.pause().stop().destroy();
    }

    /** Presses the hub's save and reads the picture it wrote, as the save-and-share page it opens is given it. */
    public static Bitmap save(ToolHubActivity hub) throws InterruptedException {
        hub.findViewById(com.renvozo.framework.R.id.tool_hub_save).performClick();
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(hub).peekNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(SaveAndShareActivity.class.getName())) {
                String path = next.intent.getStringExtra("extra_last_save_path");
                assertTrue(path, new File(path).isFile());
                try {
                    // read as bytes: in native graphics decodeFile's descriptor can't be opened to Robolectric
                    return BitmapFactory.decodeByteArray(Files.readAllBytes(Paths.get(path)), 0, (int) new File(path).length());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("the hub opened no save-and-share page");
    }

    /** How many of the picture's pixels are near the colour (each channel within 40). */
    public static int pixelsNear(Bitmap picture, int colour) {
        int count = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                int p = picture.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(colour)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
