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
 * "text:Some text", "item:listId:N" for the list's Nth item (a row that is no list: its Nth view taking a tap), "touch:viewId" for a finger down and up on
 * its middle, "hold:viewId" for a finger held there a second and a half (hold to record), "drag:viewId" for a finger drawn across it, "set:fieldId=text" to type into a
 * field, "done:fieldId" for the keyboard's Done key there, "signin" for the sign-in a community action opens, "page:url" for a link the shown web page follows (its command), or "back"), printing and saving the screen after each. A tap that opens another screen
 * moves on to that screen, one that closes back to the screen below (with its result, if it was started for one); the clock moves on between taps as a user's does. The app's hosts go to
 * the server of -Dapp.server, else to an AppServer started here; -Dserver.post=URL@file,... first
 * posts each file to its URL there (e.g. a release to https://service.example/api/json/upgrade.json).
 * The device is set up as a phone is: a connected Wi-Fi network, an ANDROID_ID, a back and a front
 * camera whose shot gives a picture, a video recorder that leaves its recording, a microphone that hears silence as long as it
 * is held, a media player and reader that know a WAV take's
 * length from its header, a display that gives each preview view its surface, and asset
 * folders listed as a device lists them (ry.AssetFolders), public folders (DCIM) on its external storage (ry.PhoneStorage); with
 * -Dlocation=lat,lng a GPS fix there. A service the app starts runs as the system runs it.
 */
@RunWith(ry.VideoCoreRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {StartRun.ShootingCamera.class, StartRun.RecordingDevice.class, StartRun.WavRetriever.class, ry.AssetFolders.class, ry.PhoneStorage.class})
public class StartRun {

    private int shot;
    private final List<View> surfaced = new ArrayList<>();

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
        gallery();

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
                View top = focusedPopup(activity);
                if (top != null) {
                    // a focusable popup has the keys: the back key goes to it (it closes itself), not to the screen
                    long now = SystemClock.uptimeMillis();
                    top.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0));
                    top.dispatchKeyEvent(new android.view.KeyEvent(now, now + 50, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK, 0));
                } else {
                    activity.onBackPressed();
                }
            } else if (tap.trim().equals("signin")) {
                // the sign-in a community action opens for a signed-out user (none asks in this build: isSkipAllowed)
                com.renvozo.mtcommunity.accounts.AccountLoginHelper.loginWithDefaultTag(activity, 0);
            } else if (tap.trim().startsWith("done:") && find(activity, tap.trim().substring(5)) instanceof TextView) {
                // the keyboard's action key in the field (Done, or the action the field asks for, such as Search)
                TextView field = (TextView) find(activity, tap.trim().substring(5));
                int imeAction = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(imeAction == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : imeAction);
            } else if (tap.trim().startsWith("item:")) {
                String[] part = tap.trim().split(":");
                View list = find(activity, part[1]);
                if (list != null && touchesPopup(activity, list)) {
                    // the finger went to the popup over the list
                } else if (!tapItem(activity, part[1], Integer.parseInt(part[2]))) {
                    System.out.println("no list item for tap " + tap);
                    continue;
                }
            } else if (tap.trim().startsWith("touch:") || tap.trim().startsWith("hold:") || tap.trim().startsWith("drag:")) {
                // a finger down and up on the view's middle, as on a view whose touch handler acts on it (a text box on a
                // picture), held there a second and a half before it is lifted (hold to record), or drawn across it
                String kind = tap.trim().substring(0, tap.trim().indexOf(':'));
                View view = find(activity, tap.trim().substring(kind.length() + 1));
                if (view == null) {
                    System.out.println("no view for tap " + tap);
                    continue;
                }
                outside(activity, view);
                if (!touchesPopup(activity, view)) {
                    if (kind.equals("hold")) {
                        hold(view);
                    } else if (kind.equals("drag")) {
                        drag(view);
                    } else {
                        touch(view);
                    }
                }
            } else if (tap.trim().startsWith("page:")) {
                // the shown web page's script follows a link (a page command, such as mtcommand://accountLogout): its web view's client gets it
                List<View> all = new ArrayList<>();
                collect(activity.getWindow().getDecorView(), all);
                android.webkit.WebView web = (android.webkit.WebView) all.stream().filter(v -> v instanceof android.webkit.WebView && v.isShown()).findFirst().orElse(null);
                if (web == null) {
                    System.out.println("no web page for tap " + tap);
                    continue;
                }
                System.out.println("== page follows " + tap.trim().substring(5) + ": " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap.trim().substring(5)));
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
                outside(activity, view);
                if (touchesPopup(activity, view)) {
                    // the finger went to the popup over the view (which closes itself on a touch outside it)
                } else if (!view.hasOnClickListeners() && takenByParent(view)) {
                    // a group that takes its children's taps itself (the body tool's tabs): the finger through the window
                    touch(view);
                } else if (!view.performClick() && !view.isClickable()) {
                    // a view that takes touches, not clicks (a guide's mask): a finger down and up on its middle
                    press(view, view.getWidth() / 2f, view.getHeight() / 2f);
                }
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
        // a microphone, which hears silence as fast as it is spoken (16-bit mono at 8 kHz): a read waits for its
        // samples in real time (the fake clock's sleep would not wait), so a take is as long as the finger held it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / 16000);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        // the platform's player knows a take by its file (as its media reader does, WavRetriever): a WAV file plays for its data over its bytes a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> wav(new File((String) ReflectionHelpers.getField(source, "dataSource"))));
        String place = System.getProperty("location");
        if (place != null && place.contains(",")) {
            // -Dlocation=lat,lng: the GPS has a fix there and the app may read it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(place.split(",")[0].trim()));
            fix.setLongitude(Double.parseDouble(place.split(",")[1].trim()));
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
        }
        CommonParams.initStatics();
    }

    /** A WAV file's media info as a phone's decoder reads it from the header (its play length), or none for another file. */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo wav(File file) {
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            in.skipBytes(4);
            byte[] form = new byte[4];
            in.readFully(form);
            if (!new String(id, "US-ASCII").equals("RIFF") || !new String(form, "US-ASCII").equals("WAVE")) {
                return null;
            }
            int bytesPerSecond = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                long next = in.getFilePointer() + size + (size & 1);
                if (new String(id, "US-ASCII").equals("fmt ")) {
                    in.skipBytes(8);
                    bytesPerSecond = Integer.reverseBytes(in.readInt());
                } else if (new String(id, "US-ASCII").equals("data") && bytesPerSecond > 0) {
                    return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (size * 1000L / bytesPerSecond), 0);
                }
                in.seek(next);
            }
            return null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The screen the shown one opened, else the one below it once it closed, else the shown one. */
    private static Activity follow(Activity activity, java.util.Deque<Activity> below) throws ClassNotFoundException {
        services();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() == null
                && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null) {
            Intent handed = next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next; // a chooser's: the one it offers
            System.out.println("== opens outside the app: " + next + (handed != next ? " offering " + handed : "")
                    + (handed.getParcelableExtra(Intent.EXTRA_STREAM) != null ? " stream " + handed.getParcelableExtra(Intent.EXTRA_STREAM) : "")); // another app's screen (mail, store): this one stays
            next = null;
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null) {
            below.push(activity);
            SCREENS.get(activity).pause().windowFocusChanged(false); // covered by the new screen
            activity = start(next);
            if (forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(next)) {
                RESULTS.put(activity, next); // started for a result, which its caller gets when it closes
            }
        }
        while (activity.isFinishing() && !below.isEmpty()) {
            Activity closed = activity;
            activity = below.pop(); // a screen that closed shows the one below it
            Intent request = RESULTS.remove(closed);
            if (request != null) {
                shadowOf(activity).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
            }
            if (!activity.isFinishing()) { // one that closed as it opened this one (a link's transfer screen) is gone too
                SCREENS.get(activity).resume().windowFocusChanged(true);
            }
        }
        return activity;
    }

    /** The screens started for a result, with the Intent that started each. */
    private static final java.util.Map<Activity, Intent> RESULTS = new java.util.HashMap<>();

    /** The app's running services, by class: the system creates one once and hands it each start. */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> SERVICES = new java.util.HashMap<>();
    private static int starts;

    /** The system's part: each service the app started (a manifest's service) runs, as the system runs it. */
    @SuppressWarnings("unchecked")
    private static void services() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(started, 0);
            String name = info != null ? info.serviceInfo.name : started.getComponent() != null ? started.getComponent().getClassName() : null;
            if (name == null) {
                continue;
            }
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = SERVICES.get(name);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy(); // it stopped itself: a new start creates it again
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), started).create();
                SERVICES.put(name, service);
            }
            System.out.println("== service " + name);
            service.withIntent(started).startCommand(0, ++starts);
        }
    }

    /** A finger down and up on the view's middle, through its window (a view shown over it sees the finger first). */
    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        press(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /**
     * A tap on a view below a popup that takes the screen's touches (focusable and touch-modal, as a PopupWindow is
     * unless told otherwise): the finger goes to the popup, at its place there, and the view below gets none.
     */
    private static boolean touchesPopup(Activity activity, View view) {
        View top = focusedPopup(activity);
        if (top == null || view.getRootView() == top || (popupParams(top).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0) {
            return false;
        }
        View screen = activity.getWindow().getDecorView();
        android.graphics.Rect place = place(top, Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        press(top, at[0] + view.getWidth() / 2f - place.left, at[1] + view.getHeight() / 2f - place.top);
        return true;
    }

    /**
     * A finger put down on the screen's view outside a popup that watches for that (outside-touchable, as the
     * edit tip over the video confirm page's row): the popup hears it (ACTION_OUTSIDE) as the window manager
     * tells it, and closes itself; the finger still goes where it goes.
     */
    private static void outside(Activity activity, View view) {
        if (view.getRootView() != activity.getWindow().getDecorView()) {
            return;
        }
        View screen = activity.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (View window : windows(activity)) {
            if (popup(window) && (popupParams(window).flags & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0
                    && !place(window, Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1))
                    .contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2)) {
                long now = SystemClock.uptimeMillis();
                MotionEvent out = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
                window.dispatchTouchEvent(out);
                out.recycle();
            }
        }
    }

    /** The top window when it is a focusable popup's (it has the keys), else null. */
    private static View focusedPopup(Activity activity) {
        List<View> windows = windows(activity);
        View top = windows.get(windows.size() - 1);
        return windows.size() > 1 && popup(top) && (popupParams(top).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 ? top : null;
    }

    /** Whether the window is a popup's (a panel over the screen's window), not a dialog's or the screen's own. */
    private static boolean popup(View window) {
        return window.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && popupParams(window).type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && popupParams(window).type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    private static android.view.WindowManager.LayoutParams popupParams(View window) {
        return (android.view.WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Whether the view's parent takes a finger put down on the view's middle from it, as a window's touch asks it first. */
    private static boolean takenByParent(View view) {
        if (!(view.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f, 0);
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, down.getX(), down.getY(), 0);
        boolean taken = parent.onInterceptTouchEvent(down);
        parent.onInterceptTouchEvent(cancel); // the probe's finger goes away again
        down.recycle();
        cancel.recycle();
        return taken;
    }

    /** A finger down and up at (x, y) in the target's coordinates. */
    private static void press(View target, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A finger held down on the view's middle, through its window, for a second and a half of the clock, then lifted. */
    private static void hold(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long start = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0);
        window.dispatchTouchEvent(down);
        down.recycle();
        for (int step = 0; step < 15; step++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        MotionEvent up = MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(up);
        up.recycle();
    }

    /**
     * A finger drawn through the view's window across the view's middle, from a quarter of its width to three
     * quarters, in steps a finger's moves take.
     */
    private static void drag(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long start = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 4f, y, 0);
        window.dispatchTouchEvent(down);
        down.recycle();
        for (int step = 1; step <= 10; step++) {
            Thread.sleep(20); // a finger's moves come some ms apart (a view may wait for a second finger first)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            MotionEvent move = MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at[0] + view.getWidth() / 4f + view.getWidth() / 2f * step / 10f, y, 0);
            window.dispatchTouchEvent(move);
            move.recycle();
        }
        MotionEvent up = MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + view.getWidth() * 3 / 4f, y, 0);
        window.dispatchTouchEvent(up);
        up.recycle();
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
        if (view instanceof ViewGroup) {
            // a row that is no list (the composer's thumbnails): its Nth view that takes a tap
            List<View> all = new ArrayList<>();
            collect(view, all);
            all.removeIf(v -> !v.hasOnClickListeners() || !v.isShown());
            return n < all.size() && (all.get(n).performClick() || true);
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
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true); // the shown window has the input focus (keys reach it)
        Activity activity = screen.get();
        SCREENS.put(activity, screen);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View find(Activity activity, String tap) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) { // the top window (a popup, a dialog) first
            View found = find(activity, windows.get(i), tap);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The screen's windows, bottom first: its own, then the popups and dialogs shown over it (made with its
     * context, or, as the window manager places them, anchored in its window: a popup whose views were
     * inflated with the application's context).
     */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        List<View> roots = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            Context context = root.getContext();
            while (context instanceof android.content.ContextWrapper && context != activity) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            boolean anchored = decor.getWindowToken() != null && root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token == decor.getWindowToken();
            if (root != decor && (context == activity || anchored) && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static View find(Activity activity, View root, String tap) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        all.sort(java.util.Comparator.comparing(v -> !v.isShown())); // a shown view before a hidden one (a menu not shown)
        if (tap.startsWith("text:")) {
            for (View v : all) {
                if (v instanceof TextView && tap.substring(5).contentEquals(((TextView) v).getText())) {
                    View clickable = v;
                    View touchable = null; // the nearest that takes a tap itself (a tab: its performClick selects it)
                    while (clickable != null && !clickable.hasOnClickListeners()
                            && clickable.getParent() instanceof View) {
                        touchable = touchable == null && clickable.isClickable() ? clickable : touchable;
                        clickable = (View) clickable.getParent();
                    }
                    return clickable.hasOnClickListeners() || touchable == null ? clickable : touchable;
                }
            }
            return null;
        }
        int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
        int system = activity.getResources().getIdentifier(tap, "id", "android"); // e.g. android:id/list
        return all.stream().filter(v -> id != 0 && v.getId() == id).findFirst()
                .orElse(all.stream().filter(v -> system != 0 && v.getId() == system).findFirst().orElse(null));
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
        if (activity.isFinishing()) { // closed as it opened another (a link's transfer screen), or the last one closed
            System.out.println("== closed " + activity.getClass().getName());
            return;
        }
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // the screen's fetches (the app's background pool, and the requests of its HTTP client, such as the sign-in's)
        // get up to 10 s to come back; laid out and drawn each frame, as the display draws it (a drawable's animation,
        // such as a picture's cross-fade, moves on)
        okhttp3.Dispatcher http = ((okhttp3.OkHttpClient) ReflectionHelpers.getField(com.renvozo.grace.http.HttpClient.getInstance(), "client")).dispatcher();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && (i < 10 || pool.getActiveCount() > 0 || http.runningCallsCount() > 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            surface(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, screen.widthPixels, screen.heightPixels);
            root.draw(frame);
        }
        List<View> windows = windows(activity);
        List<View> all = new ArrayList<>();
        for (View window : windows) {
            collect(window, all);
        }
        System.out.println("== screen " + activity.getClass().getName());
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
        }
        for (View v : all) {
            if (!v.isShown()) {
                continue;
            }
            String id = v.getId() > 0 ? safeName(activity, v.getId()) : null;
            // a web view: the address it loaded
            String text = v instanceof TextView ? ((TextView) v).getText().toString()
                    : v instanceof android.webkit.WebView ? ((android.webkit.WebView) v).getUrl() : null;
            if (id != null || (text != null && !text.isEmpty())) {
                System.out.println("  " + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                        + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
            }
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // drawn as a phone's display draws it: each view records into its own display list, whose canvas is
        // the view's size (views that size their drawing by the canvas, such as the puzzle's preview, see their own)
        int[] copied = {-1};
        try {
            android.view.PixelCopy.request(activity.getWindow(), bitmap, result -> copied[0] = result,
                    new android.os.Handler(android.os.Looper.getMainLooper()));
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException e) {
            System.out.println("  (drawn in one canvas: " + e + ")");
        }
        if (copied[0] != android.view.PixelCopy.SUCCESS) {
            root.draw(canvas);
        }
        for (View window : windows.subList(1, windows.size())) {
            // a popup or dialog: sized and placed on the screen as the window manager places it
            android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
            android.graphics.Rect place = place(window, width, height);
            if ((params.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    /** Where the window manager places a popup or dialog on a screen of this size (measured and laid out to its size). */
    private static android.graphics.Rect place(View window, int width, int height) {
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
        window.measure(spec(params.width, width), spec(params.height, height));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        android.graphics.Rect place = new android.graphics.Rect();
        android.view.Gravity.apply(android.view.Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR),
                window.getMeasuredWidth(), window.getMeasuredHeight(), new android.graphics.Rect(0, 0, width, height),
                params.x, params.y, place);
        return place;
    }

    private static int spec(int size, int screen) {
        return size >= 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screen, size == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    /**
     * The phone's gallery (Robolectric has no media store): two photos and a video in the camera folder,
     * listed by a media store of the host's ({@link Gallery}).
     */
    private static void gallery() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        Gallery media = new Gallery();
        media.onCreate();
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, media);
        int[] colours = {0xff4f8fd0, 0xffe0a040};
        // a second apart, the video the oldest, so that the album lists them in one order (the orange photo, the blue one, the video)
        long taken = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        for (int i = 0; i < colours.length; i++) {
            File photo = new File(folder, "IMG_000" + (i + 1) + ".jpg");
            Bitmap picture = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(taken + (i + 1) * 1000);
            media.add("images", photo, "image/jpeg", 720, 960, 0);
        }
        // a video: its frames and properties are the platform's media reader's (no decoder here)
        File video = new File(folder, "VID_0001.mp4");
        Files.write(video.toPath(), new byte[4096]);
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff50a070);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        for (long us = 0; us <= 5_000_000; us += 1_000_000) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), us, frame);
        }
        // a negative time asks for any frame the reader takes as the video's own (its thumbnail)
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, frame);
        // the reader reads the file that an opened descriptor of it refers to, as it reads the file by its path
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                String path = Files.readSymbolicLink(new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd")).toPath()).toString();
                return offset == 0 ? path : path + "@" + offset;
            } catch (java.io.IOException e) {
                return fd + "@" + offset;
            }
        });
        video.setLastModified(taken);
        media.add("video", video, "video/mp4", 720, 1280, 5000);
        WavRetriever.video = video;
    }

    /**
     * The system's media store, as the host's part: a table of photos and one of videos, queried with the
     * caller's columns, selection and order as SQL; a row's file opens by its id.
     */
    public static class Gallery extends android.content.ContentProvider {
        private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER,"
                + " is_pending INTEGER DEFAULT 0, relative_path TEXT)";
        private android.database.sqlite.SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images " + COLUMNS);
            db.execSQL("CREATE TABLE video " + COLUMNS);
            return true;
        }

        public void add(String table, File file, String mime, int width, int height, long duration) {
            android.content.ContentValues row = new android.content.ContentValues();
            long seconds = file.lastModified() / 1000;
            row.put("_data", file.getPath());
            row.put("_display_name", file.getName());
            row.put("title", file.getName().replaceAll("\\..*", ""));
            row.put("_size", file.length());
            row.put("mime_type", mime);
            row.put("date_added", seconds);
            row.put("date_modified", seconds);
            row.put("datetaken", file.lastModified());
            row.put("bucket_id", file.getParent().toLowerCase().hashCode());
            row.put("bucket_display_name", file.getParentFile().getName());
            row.put("width", width);
            row.put("height", height);
            row.put("duration", duration);
            db.insert(table, null, row);
        }

        /** images or video, by the uri's path (content://media/external/images/media[/id]); null for another kind. */
        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.size() >= 2 && (path.get(1).equals("images") || path.get(1).equals("video")) ? path.get(1) : null;
        }

        private static String where(Uri uri, String selection) {
            String id = uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : null;
            return id == null ? selection : "_id=" + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")");
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return table(uri) == null ? null : db.query(table(uri), projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            if (table(uri) == null) {
                return null;
            }
            android.content.ContentValues row = new android.content.ContentValues();
            for (String key : values.keySet()) {
                if (COLUMNS.contains(" " + key + " ") || COLUMNS.contains("(" + key + " ")) {
                    row.put(key, values.getAsString(key));
                }
            }
            long id = db.insert(table(uri), null, row);
            return id < 0 ? null : android.content.ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return table(uri) == null ? 0 : db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return table(uri) == null ? 0 : db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return "video".equals(table(uri)) ? "video/mp4" : "image/jpeg";
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try (android.database.Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
                if (row == null || !row.moveToFirst()) {
                    throw new java.io.FileNotFoundException(uri.toString());
                }
                return android.os.ParcelFileDescriptor.open(new File(row.getString(0)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    /** The display's part: each preview view on screen gets its surface once it is laid out. */
    private void surface(View root) throws Exception {
        List<View> all = new ArrayList<>();
        collect(root, all);
        java.lang.reflect.Field gl = android.opengl.GLSurfaceView.class.getDeclaredField("mRenderer");
        gl.setAccessible(true);
        for (View v : all) {
            if (v instanceof android.opengl.GLSurfaceView && v.isShown() && v.getWidth() > 0 && gl.get(v) != null) {
                // a GL view's renderer: its surface is made and sized once, then it draws a frame each step
                android.opengl.GLSurfaceView.Renderer renderer = (android.opengl.GLSurfaceView.Renderer) gl.get(v);
                if (!surfaced.contains(v)) {
                    surfaced.add(v);
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
                }
                renderer.onDrawFrame(null);
            } else if (v instanceof TextureView && !surfaced.contains(v) && v.isShown() && v.getWidth() > 0
                    && ((TextureView) v).getSurfaceTextureListener() != null) {
                surfaced.add(v);
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(
                        new SurfaceTexture(0), v.getWidth(), v.getHeight());
            } else if (v instanceof TextureView && surfaced.contains(v) && v.isShown() && ((TextureView) v).getSurfaceTextureListener() != null) {
                // a frame reaches the shown preview (a camera's preview frames come on)
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
            }
        }
    }

    /** The device's media reader: a WAV file's length from its header, as the platform's reads it; a copy of the gallery's video as that video; other files as the run gave them. */
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class WavRetriever extends org.robolectric.shadows.ShadowMediaMetadataRetriever {
        /** The gallery's video. */
        static File video;

        /** A file with the gallery video's bytes (a copy, such as the video editor's save) reads as that video, as a reader reads a file by its content. */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                if (video != null && !path.equals(video.getPath()) && new File(path).isFile()
                        && Files.mismatch(new File(path).toPath(), video.toPath()) == -1) {
                    path = video.getPath();
                }
            } catch (java.io.IOException e) {
                // unreadable: read as given
            }
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            String value = super.extractMetadata(keyCode);
            Object source = ReflectionHelpers.getField(this, "dataSource");
            if (value == null && keyCode == android.media.MediaMetadataRetriever.METADATA_KEY_DURATION && source != null) {
                org.robolectric.shadows.ShadowMediaPlayer.MediaInfo wav = wav(new File((String) ReflectionHelpers.getField(source, "dataSource")));
                value = wav == null ? null : String.valueOf(wav.duration);
            }
            return value;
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

    /**
     * The device's video recorder (as CameraVideoRecordingTest's): a stopped recording leaves its video file behind, whose
     * size, length (the clock's time from start to stop) and frames the media reader knows.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class RecordingDevice extends org.robolectric.shadows.ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            String path = getOutputPath();
            try {
                Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(getVideoWidth()));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(getVideoHeight()));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(SystemClock.uptimeMillis() - started));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
            Bitmap frame = Bitmap.createBitmap(Math.max(getVideoWidth(), 1), Math.max(getVideoHeight(), 1), Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff8899aa); // what the camera sees (its shot's colour)
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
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
