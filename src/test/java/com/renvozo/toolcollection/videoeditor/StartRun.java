package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.net.params.CommonParams;
import appserver.AppServer;
import appserver.ServerRedirect;

/**
 * The README's run command: starts the app as Android does (App, then the launcher activity, or
 * the activity that -Dintent.action / -Dintent.uri resolve to or -Dintent.class names, with the extras of
 * -Dintent.extras=NAME=value,...), prints what the screen shows (view
 * ids and visible texts) and saves it, drawn for real on a phone-sized screen, as
 * target/screens/NN.png; then takes the taps of -Dtaps (comma separated: a view id name,
 * "text:Some text", "item:listId:N" for the list's Nth item, "set:fieldId=text" to type into a
 * field, "done:fieldId" for the keyboard's Done key there, "signin" for the sign-in a community action opens, or "back"), printing and saving the screen after each. A tap that opens another screen
 * moves on to that screen, one that closes back to the screen below; the clock moves on between taps as a user's does. The app's hosts go to
 * the server of -Dapp.server, else to an AppServer started here; -Dserver.post=URL@file,... first
 * posts each file to its URL there (e.g. a release to https://service.example/api/json/upgrade.json).
 * The device is set up as a phone is: a connected Wi-Fi network, an ANDROID_ID, a back and a front
 * camera whose shot gives a picture, and a display that gives each preview view its surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartRun.ShootingCamera.class)
public class StartRun {

    private int shot;
    private final List<TextureView> surfaced = new ArrayList<>();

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
        phone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("intent.action");
        String uri = System.getProperty("intent.uri");
        if (System.getProperty("intent.class") != null) {
            // a screen by its class, as another screen of the app starts it
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("intent.class"));
        } else if (action != null || uri != null) {
            intent = new Intent(action != null ? action : Intent.ACTION_VIEW);
            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }
        }
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (String extra : System.getProperty("intent.extras", "").split(",")) {
            // NAME=value: true/false as a flag, a whole number as an int (with L after it a long), else text (as the app's senders put them)
            if (extra.contains("=")) {
                String name = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(name, Integer.parseInt(value));
                } else if (value.matches("-?\\d+L")) {
                    intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1))); // a long, as 7L in Java
                } else {
                    intent.putExtra(name, value);
                }
            }
        }
        Activity activity = start(intent);
        java.util.Deque<Activity> below = new java.util.ArrayDeque<>();
        show(activity);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            // screens drop a tap within a second of the last one: the clocks move on as a user's do
            Thread.sleep(1100);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            if (tap.trim().equals("back")) {
                activity.onBackPressed();
            } else if (tap.trim().equals("signin")) {
                // the sign-in a community action opens for a signed-out user (none asks in this build: isSkipAllowed)
                com.renvozo.mtcommunity.accounts.AccountLoginHelper.loginWithDefaultTag(activity, 0);
            } else if (tap.trim().startsWith("done:") && find(activity, tap.trim().substring(5)) instanceof TextView) {
                // the keyboard's Done key in the field
                ((TextView) find(activity, tap.trim().substring(5))).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            } else if (tap.trim().startsWith("item:")) {
                String[] part = tap.trim().split(":");
                if (!tapItem(activity, part[1], Integer.parseInt(part[2]))) {
                    System.out.println("no list item for tap " + tap);
                    continue;
                }
            } else if (tap.trim().startsWith("set:")) {
                String field = tap.trim().substring(4, tap.trim().indexOf('='));
                View view = find(activity, field);
                if (view instanceof ViewGroup) {
                    // a box that holds its text field (a code entry): the field in it
                    List<View> inside = new ArrayList<>();
                    collect(view, inside);
                    view = inside.stream().filter(v -> v instanceof android.widget.EditText).findFirst().orElse(view);
                }
                if (!(view instanceof TextView)) {
                    System.out.println("no field for " + tap);
                    continue;
                }
                view.requestFocus();
                ((TextView) view).setText(tap.trim().substring(tap.trim().indexOf('=') + 1));
            } else {
                View view = find(activity, tap.trim());
                if (view == null) {
                    System.out.println("no view for tap " + tap);
                    continue;
                }
                view.performClick();
            }
            ShadowLooper.idleMainLooper();
            activity = follow(activity, below);
            show(activity);
            // a screen that a server's answer opened or closed while this one showed
            for (Activity shown = activity; (activity = follow(activity, below)) != shown; shown = activity) {
                show(activity);
            }
        }
        assertFalse(activity.isDestroyed());
        ShadowCamera.clearCameraInfo();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The device as a phone has it (Robolectric leaves these empty): an ANDROID_ID, a connected
     * Wi-Fi network with its type name, and a back (id 0) and a front (id 1) camera. The app's
     * common request fields, which it reads once, are read again from this device.
     */
    private static void phone() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9c3e5a7b1d2f4e60");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        CommonParams.initStatics();
    }

    /** The screen the shown one opened, else the one below it once it closed, else the shown one. */
    private static Activity follow(Activity activity, java.util.Deque<Activity> below) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() == null
                && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null) {
            System.out.println("== opens outside the app: " + next); // another app's screen (mail, store): this one stays
            next = null;
        }
        if (next != null) {
            below.push(activity);
            SCREENS.get(activity).pause(); // covered by the new screen
            activity = start(next);
        }
        while (activity.isFinishing() && !below.isEmpty()) {
            activity = below.pop(); // a screen that closed shows the one below it
            SCREENS.get(activity).resume();
        }
        return activity;
    }

    /** A user's tap on the list's Nth item (an AdapterView's or a RecyclerView's). */
    private static boolean tapItem(Activity activity, String list, int n) {
        View view = find(activity, list);
        if (view instanceof AdapterView) {
            AdapterView<?> items = (AdapterView<?>) view;
            if (items.getAdapter() == null || n >= items.getAdapter().getCount()) {
                return false;
            }
            View child = items.getChildAt(n - items.getFirstVisiblePosition());
            return items.performItemClick(child, n, items.getAdapter().getItemId(n)) || child != null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView items = (RecyclerView) view;
            items.scrollToPosition(n);
            ShadowLooper.idleMainLooper();
            items.measure(View.MeasureSpec.makeMeasureSpec(items.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(items.getHeight(), View.MeasureSpec.EXACTLY));
            items.layout(items.getLeft(), items.getTop(), items.getRight(), items.getBottom());
            RecyclerView.ViewHolder holder = items.findViewHolderForAdapterPosition(n);
            if (holder == null) {
                return false;
            }
            // a finger down and up on the item's middle, as a user taps it
            View item = holder.itemView;
            float x = item.getLeft() + item.getWidth() / 2f;
            float y = item.getTop() + item.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
            items.dispatchTouchEvent(down);
            items.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
            return true;
        }
        return false;
    }

    /** The started screens, whose lifecycle moves on as the screens above them open and close. */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> SCREENS = new java.util.HashMap<>();

    private static Activity start(Intent intent) throws ClassNotFoundException {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        String name = info != null ? info.activityInfo.name : intent.getComponent().getClassName();
        System.out.println("== start " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        Activity activity = screen.get();
        SCREENS.put(activity, screen);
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
        View view = id == 0 ? null : root.findViewById(id);
        int system = activity.getResources().getIdentifier(tap, "id", "android"); // e.g. android:id/list
        return view != null || system == 0 ? view : root.findViewById(system);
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
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            surface(root);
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

    /** The display's part: each preview view on screen gets its surface once it is laid out. */
    private void surface(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof TextureView && !surfaced.contains(v) && v.isShown() && v.getWidth() > 0
                    && ((TextureView) v).getSurfaceTextureListener() != null) {
                surfaced.add((TextureView) v);
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(
                        new SurfaceTexture(0), v.getWidth(), v.getHeight());
            }
        }
    }

    /** The device's camera: a shot gives a small JPEG picture, as a camera's does. */
    @Implements(Camera.class)
    public static class ShootingCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xff8899aa);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), null);
            }
        }
    }

    private static String safeName(Activity activity, int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
