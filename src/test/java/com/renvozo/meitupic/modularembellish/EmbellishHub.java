package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.mtxx.img.IMGMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/** Test helper: a picked picture opened in the embellish hub, and the Intent of the tool that a hub button starts. */
public final class EmbellishHub {
    private EmbellishHub() {
    }

    public static Intent openTool(File dir, int labelRes, Class<?> tool) throws IOException, InterruptedException {
        // The app's start (App.onCreate) sets up the working directories the tools write to.
        AppPaths.initDirectories(RuntimeEnvironment.getApplication());
        // A tool's background start may meet a native engine this build lacks; what it throws there
        // is printed instead of reaching the crash reporter, which would exit the test JVM. The
        // reporter is installed by App's background start: wait for it first.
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
        File picture = new File(dir, "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(IMGMainActivity.startIMGMainActivity(album, picture.getAbsolutePath(), false, true));
        IMGMainActivity hub = Robolectric.buildActivity(IMGMainActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        String label = hub.getString(labelRes);
        LinearLayout tools = hub.findViewById(com.renvozo.framework.R.id.tool_hub_tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            if (tools.getChildAt(i) instanceof Button && label.contentEquals(((Button) tools.getChildAt(i)).getText())) {
                tools.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), intent.getStringExtra("extra_edit_image_filepath"));
        return intent;
    }
}
