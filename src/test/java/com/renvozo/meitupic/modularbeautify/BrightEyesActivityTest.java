package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;
import com.renvozo.framework.R;

import app.async.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class BrightEyesActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The hub opened on a picked picture, as the album hands it on; the tool button labelled label clicked. */
    public static Intent toolIntentFromHub(TemporaryFolder folder, int label) throws Exception {
        return toolIntentFromHub(folder, label, 64, 48);
    }

    /** The same, on a picked picture of width x height. */
    public static Intent toolIntentFromHub(TemporaryFolder folder, int label, int width, int height) throws Exception {
        // The image engines' native libraries are absent here: the tool's background start meets them
        // (image classifier); their link errors are printed instead of reaching the crash reporter,
        // which would exit the test JVM. The reporter is installed by App's background start: wait for it.
        ThreadPoolExecutor appStart = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 250 && appStart.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (e instanceof UnsatisfiedLinkError) {
                e.printStackTrace();
            } else if (crashReporter != null) {
                crashReporter.uncaughtException(thread, e);
            }
        });
        File file = folder.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyMainActivity.startWithImage(caller, file.getAbsolutePath());
        Intent hubIntent = shadowOf(caller).getNextStartedActivity();
        BeautyMainActivity hub = Robolectric.buildActivity(BeautyMainActivity.class, hubIntent).setup().get();
        LinearLayout tools = hub.findViewById(R.id.tool_hub_tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            if (tools.getChildAt(i) instanceof Button
                    && hub.getString(label).contentEquals(((Button) tools.getChildAt(i)).getText())) {
                tools.getChildAt(i).performClick();
            }
        }
        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), tool.getStringExtra("extra_edit_image_filepath"));
        return tool;
    }

    /** Lets the tool's background start end within the test (it meets the absent engines there). */
    public static void awaitBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.getExecutor();
        for (int i = 0; i < 250 && executor.getActiveCount() > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensOnThePickedPictureAndCancelCloses() throws Exception {
        Intent intent = toolIntentFromHub(folder, R.string.hub_tool_bright_eyes);
        assertEquals(BrightEyesActivity.class.getName(), intent.getComponent().getClassName());
        BrightEyesActivity activity = Robolectric.buildActivity(BrightEyesActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.txt_name);
        assertEquals(activity.getString(R.string.meitu_brighten__main_brighteye_rect), title.getText().toString());
        activity.findViewById(R.id.btn_cancel).performClick();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        awaitBackgroundWork();
    }
}
