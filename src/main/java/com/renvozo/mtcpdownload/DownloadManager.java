/*
 * Keeps one shared set of app download tasks in memory, keyed by URL. Transfers run on a
 * two-thread pool and the whole list is stored as a JSON array in private preferences. download()
 * picks or registers the task under the lock and marks it connecting, or installed if that version
 * or a newer one is on the device. run() then resumes from the partial cache file with an HTTP
 * Range request. The task's status is the signal shared between threads: pause() and cancel()
 * change it, and a running transfer stops at its next chunk once the status no longer reads
 * downloading.
 */
package com.renvozo.mtcpdownload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.StatusRegistry;
import com.renvozo.mtcpdownload.util.DownloadConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads apps (APK files) into the app's cache, one task per URL. Tasks are kept in the
 * preferences so that the download manager screen lists them after a restart; each change of a
 * task's status or progress goes on the main thread to the StatusRegistry listeners of its URL.
 */
public class DownloadManager {
    private static final String PREFS = "mtcpdownload";
    /**
     * Holds the JSON array written by save() and read back by load().
     */
    private static final String KEY_TASKS = "tasks";
    private static final String KEY_4G = "download_on_mobile";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * manager.
     */
    private static volatile DownloadManager instance;

    private final Context context;
    /**
     * Guarded by this. Insertion order is kept, so saving and listing follow the order in which
     * URLs were first added. Putting an existing URL again does not move it.
     */
    private final Map<String, AppInfo> tasks = new LinkedHashMap<>();
    /**
     * At most two transfers run at once; more tasks wait in the pool queue while still in
     * connecting status.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until first set or read, so the preference is read only once.
     */
    private Boolean download4GEnabled;

    private DownloadManager(Context context) {
        // The application context is kept, so the singleton holds no activity; the context passed
        // on later calls is ignored.
        this.context = context.getApplicationContext();
        // Saved tasks are in memory before any caller can reach the instance.
        load();
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    /** The downloaded file of url. */
    private File getFile(String url) {
        File dir = new File(context.getCacheDir(), "mtcpdownload");
        dir.mkdirs();
        // The file name is the URL's hash in hex, for example a hash of 255 gives "ff.apk", so the
        // same URL always maps to the same partial file across runs.
        return new File(dir, Integer.toHexString(url.hashCode()) + ".apk");
    }

    public void download(Context context, String url, String packageName, int versionCode, String title) {
        AppInfo info = new AppInfo();
        info.setUrl(url);
        info.setPackageName(packageName);
        info.setVersionCode(versionCode);
        info.setTitle(title);
        // The title doubles as the display name.
        info.setName(title);
        download(context, info);
    }

    /** Starts or resumes the download of info's URL; an installed app is only reported. */
    public void download(Context context, AppInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return;
        }
        final AppInfo task;
        synchronized (this) {
            AppInfo known = tasks.get(info.getUrl());
            // A known task wins over the passed one, so its status and progress carry on; only a
            // new URL registers info itself.
            task = known != null ? known : info;
            tasks.put(task.getUrl(), task);
            // Already queued or transferring: a second worker is not started.
            if (task.getStatus() == AppInfo.STATUS_DOWNLOADING || task.getStatus() == AppInfo.STATUS_CONNECTING) {
                return;
            }
            // Every other status, including paused, failed and downloaded, goes back to connecting
            // and fetches again.
            task.setStatus(isInstalled(task) ? AppInfo.STATUS_INSTALLED : AppInfo.STATUS_CONNECTING);
        }
        // The new status is saved and dispatched before the worker can change it again.
        changed(task);
        if (task.getStatus() == AppInfo.STATUS_CONNECTING) {
            executor.execute(() -> run(task));
        }
    }

    private void run(AppInfo task) {
        File file = getFile(task.getUrl());
        // Bytes left on disk by an earlier run are the resume point.
        long done = file.exists() ? file.length() : 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (done > 0) {
                // For example 4096 bytes on disk sends "bytes=4096-".
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Any other code ends up in the catch below as a connect error, since the status is
            // still connecting there.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("http " + code);
            }
            // 206 means the server honoured the range, so the file is appended. 200 sends the
            // whole body, so the file is overwritten and the count restarts at 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long total = connection.getContentLengthLong();
            // The content length covers only this response. For example 4096 bytes on disk plus
            // 6000 sent gives 10096; an unknown length stays -1.
            total = total < 0 ? -1 : total + done;
            synchronized (this) {
                // A pause or cancel that came while connecting wins; the method returns without
                // reading, and finally still disconnects.
                if (task.getStatus() != AppInfo.STATUS_CONNECTING) {
                    return;
                }
                task.setStatus(AppInfo.STATUS_DOWNLOADING);
            }
            changed(task);
            long start = SystemClock.elapsedRealtime();
            long startBytes = done;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per chunk, so a pause or cancel takes effect within one 16 KB
                    // read; the partial file stays for a later resume.
                    if (task.getStatus() != AppInfo.STATUS_DOWNLOADING) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = SystemClock.elapsedRealtime();
                    // Reports at most every 300 ms. lastReport starts at 0, so the first chunk
                    // always reports.
                    if (now - lastReport >= 300) {
                        lastReport = now;
                        // Speed counts only this run's bytes over this run's time, for example
                        // 2,000,000 bytes in 4000 ms gives 500,000 B/s. The minimum of 1 ms avoids
                        // dividing by zero.
                        long elapsed = Math.max(now - start, 1);
                        task.setBytes(done, total, (done - startBytes) * 1000 / elapsed);
                        changed(task);
                    }
                }
            }
            // An unknown total becomes the received size, so progress reads 100. A speed of 0
            // makes the remaining time read "--:--".
            task.setBytes(done, total < 0 ? done : total, 0);
            setStatus(task, AppInfo.STATUS_DOWNLOADED);
        } catch (IOException e) {
            // The error kind follows the phase that failed; a task already paused or cancelled
            // keeps its status.
            if (task.getStatus() == AppInfo.STATUS_CONNECTING) {
                setStatus(task, AppInfo.STATUS_CONNECT_ERROR);
            } else if (task.getStatus() == AppInfo.STATUS_DOWNLOADING) {
                setStatus(task, AppInfo.STATUS_DOWNLOAD_ERROR);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void pause(Context context, String url) {
        AppInfo task = get(url);
        // A queued task that is paused before its worker connects is dropped by the status check
        // in run().
        if (task != null && (task.getStatus() == AppInfo.STATUS_DOWNLOADING || task.getStatus() == AppInfo.STATUS_CONNECTING)) {
            setStatus(task, AppInfo.STATUS_PAUSED);
        }
    }

    /** Stops the download of url, forgets the task and deletes its file. */
    public void cancel(Context context, String url) {
        AppInfo task;
        synchronized (this) {
            // Removed under the lock, so a later download() of the URL starts a fresh task.
            task = tasks.remove(url);
        }
        if (task == null) {
            return;
        }
        // Setting NONE also stops a running worker at its next chunk; the listeners still get this
        // last NONE status.
        task.setStatus(AppInfo.STATUS_NONE);
        getFile(url).delete();
        changed(task);
    }

    /** The task of url, or null; a finished one reads as installed once its package is. */
    public AppInfo query(Context context, String url, String packageName, int versionCode, String title) {
        AppInfo task = get(url);
        // The installed status is only derived on query; the other arguments are not read here.
        if (task != null && task.getStatus() == AppInfo.STATUS_DOWNLOADED && isInstalled(task)) {
            task.setStatus(AppInfo.STATUS_INSTALLED);
        }
        return task;
    }

    public synchronized List<AppInfo> syncLoadAllTasks(Context context) {
        // A copy, so callers can iterate while workers change the map.
        return new ArrayList<>(tasks.values());
    }

    public void install(Context context, AppInfo info) {
        if (info != null) {
            install(context, info.getUrl(), info.getPackageName(), info.getVersionCode());
        }
    }

    /** Opens the system installer for the downloaded file; does nothing before it is complete. */
    public void install(Context context, String url, String packageName, int versionCode) {
        AppInfo task = get(url);
        File file = url == null ? null : getFile(url);
        // Relies on the status order: only DOWNLOADED (6) and INSTALLED (7) pass. file is null
        // only when url is, and then task is null too, so exists() is never reached on null.
        if (task == null || task.getStatus() < AppInfo.STATUS_DOWNLOADED || !file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer, or file URIs refused on this system.
        }
    }

    public void launchApp(Context context, AppInfo info) {
        if (info != null) {
            launchApp(context, info.getUrl(), info.getPackageName(), info.getVersionCode());
        }
    }

    public void launchApp(Context context, String url, String packageName, int versionCode) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Whether downloads may run on mobile data; kept in memory and in the preferences. */
    public void set4GDownloadEnableMemoryAndSP(Context context, boolean enabled) {
        download4GEnabled = enabled;
        prefs().edit().putBoolean(KEY_4G, enabled).apply();
    }

    public boolean can4GDownloadSP(Context context) {
        if (download4GEnabled == null) {
            download4GEnabled = prefs().getBoolean(KEY_4G, false);
        }
        // Either the stored user choice or DownloadConfig allows mobile data.
        return download4GEnabled || DownloadConfig.isEnable4G();
    }

    private synchronized AppInfo get(String url) {
        return url == null ? null : tasks.get(url);
    }

    private boolean isInstalled(AppInfo info) {
        if (TextUtils.isEmpty(info.getPackageName())) {
            return false;
        }
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(info.getPackageName(), 0);
            // For example installed version 12 against a task for 10 counts as installed; 9 does
            // not.
            return installed.versionCode >= info.getVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void setStatus(AppInfo task, int status) {
        task.setStatus(status);
        changed(task);
    }

    /** Saves the tasks and tells the task's listeners on the main thread. */
    private void changed(final AppInfo task) {
        // Runs on every progress tick too, so the full list is serialized up to about three times
        // a second per transfer.
        save();
        // The posted task is the live object, so listeners read its values at dispatch time, which
        // may be newer than at the post.
        mainHandler.post(() -> StatusRegistry.getInstance().dispatchStatus(task.getUrl(), task));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized void save() {
        JSONArray array = new JSONArray();
        try {
            for (AppInfo task : tasks.values()) {
                // Only url, package, version, title, status and progress percent are kept. Bytes,
                // speed, name and extras start at their defaults after a restart.
                array.put(new JSONObject()
                        .put("url", task.getUrl())
                        .put("package", task.getPackageName())
                        .put("version", task.getVersionCode())
                        .put("title", task.getTitle())
                        .put("status", task.getStatus())
                        .put("progress", task.getProgress()));
            }
        } catch (JSONException ignored) {
        }
        // apply() writes the preferences asynchronously.
        prefs().edit().putString(KEY_TASKS, array.toString()).apply();
    }

    /** Reads the saved tasks; a download that was running when the app ended reads as paused. */
    private synchronized void load() {
        try {
            // A missing key reads as an empty list. Bad JSON ends the loop at the bad item, but
            // tasks read before it stay.
            JSONArray array = new JSONArray(prefs().getString(KEY_TASKS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AppInfo task = new AppInfo();
                task.setUrl(item.getString("url"));
                task.setPackageName(item.optString("package", null));
                task.setVersionCode(item.optInt("version"));
                task.setTitle(item.optString("title", null));
                int status = item.optInt("status");
                // No transfer survives the process, so a running or queued one comes back as
                // paused and download() can resume it from its file.
                task.setStatus(status == AppInfo.STATUS_DOWNLOADING || status == AppInfo.STATUS_CONNECTING ? AppInfo.STATUS_PAUSED : status);
                task.setProgress(item.optInt("progress"));
                tasks.put(task.getUrl(), task);
            }
        } catch (JSONException ignored) {
        }
    }
}
