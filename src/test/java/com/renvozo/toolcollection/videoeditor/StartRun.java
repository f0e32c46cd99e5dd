package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import appserver.ServerRedirect;

/**
 * The README's run command: starts the app as Android does (App, then the launcher activity, or
 * the activity that -Dintent.action / -Dintent.uri resolve to), prints what the screen shows (view
 * ids and visible texts) and saves it as target/screens/NN.png; then takes the taps of -Dtaps
 * (comma separated: a view id name, "text:Some text", or "back"), printing and saving the screen
 * after each. A tap that opens another screen moves on to that screen. The app's hosts go to the
 * server of -Dapp.server, else to an AppServer started here; -Dserver.post=URL@file,... first posts
 * each file to its URL there (e.g. a release to https://service.example/api/json/upgrade.json).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    private int shot;

    @Test
    public void run() throws Exception {
        AppServer server = null;
        if (System.getProperty(ServerRedirect.PROPERTY) == null) {
            server = AppServer.start(0);
            System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        }
        ServerRedirect.install();
        for (String post : System.getProperty("server.post", "").split(",")) {
            if (post.contains("@")) {
                String url = post.substring(0, post.indexOf('@'));
                File file = new File(post.substring(post.indexOf('@') + 1));
                int code = TipsScreensTest.post(url, Files.readAllBytes(file.toPath()));
                System.out.println("== posted " + file + " to " + url + ": " + code);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("intent.action");
        String uri = System.getProperty("intent.uri");
        if (action != null || uri != null) {
            intent = new Intent(action != null ? action : Intent.ACTION_VIEW);
            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }
        }
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(intent);
        show(activity);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            Thread.sleep(1100); // screens drop a tap within a second of the last one
            if (tap.trim().equals("back")) {
                activity.onBackPressed();
            } else {
                View view = find(activity, tap.trim());
                if (view == null) {
                    System.out.println("no view for tap " + tap);
                    continue;
                }
                view.performClick();
            }
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            }
            show(activity);
        }
        assertFalse(activity.isDestroyed());
        if (server != null) {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
        System.out.println("== start " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View find(Activity activity, String tap) {
        View root = activity.getWindow().getDecorView();
        if (tap.startsWith("text:")) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View v : all) {
                if (v instanceof TextView && tap.substring(5).contentEquals(((TextView) v).getText())) {
                    View clickable = v;
                    while (clickable != null && !clickable.hasOnClickListeners()
                            && clickable.getParent() instanceof View) {
                        clickable = (View) clickable.getParent();
                    }
                    return clickable;
                }
            }
            return null;
        }
        int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // the screen's fetches (the app's background pool) get up to 10 s to come back; laid out
        for (int i = 0; i < 200 && (i < 10 || pool.getActiveCount() > 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        List<View> all = new ArrayList<>();
        collect(root, all);
        System.out.println("== screen " + activity.getClass().getName());
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
        }
        for (View v : all) {
            if (!v.isShown()) {
                continue;
            }
            String id = v.getId() > 0 ? safeName(activity, v.getId()) : null;
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
            if (id != null || (text != null && !text.isEmpty())) {
                System.out.println("  " + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                        + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
            }
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private static String safeName(Activity activity, int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
