/*
 * Runs downloads as an Android service that is both started and bound: each start intent with a
 * url and downloadPath becomes a DownloadTask thread, keyed by its notification id in tasks, while
 * intents carrying an id:command string from notification buttons pause, resume or cancel an
 * existing task. A task resolves the target name, possibly over the network, and writes to a
 * "_temp" file through HttpClient with a ResumableFileHandler. It then posts numbered messages to
 * its own Handler, so progress, success, failure and cancellation are handled on the main thread.
 * Those handlers update a custom RemoteViews notification, call the optional reflectively created
 * DownloadListener2, and record state in DownloadDatabase and the static url-to-percent
 * progressMap. They also broadcast codes 30001 to 30007 to every Messenger that subscribed through
 * ClientHandler with what=1.
 */
package com.renvozo.net.download;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import app.net.download.ResumableFileHandler;
import app.download.DownloadDatabase;
import app.download.DownloadInfo;
import fileio.FileUtils;
import app.network.FileNames;
import logging.Logger2;
import com.renvozo.mtcpweb.util.PathUtils;
import toast.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载服务
 */
public class DownloadService extends Service {
    /**
     * Coarse outcome attached to a DownloadProgress; pausing and failure of a running task are
     * tracked separately by the int downloadState inside DownloadTask (0 downloading, 1 paused or
     * failed).
     */
    public enum DownloadState {
        UNSTART(),
        FAILURE(),
        SUCCESS(),
        DOWNLOADING(),
        PAUSED(),
    }

    /**
     * Code sent back with arg1 and arg2 of 0 to any Messenger passed in EXTRA_MESSAGER, as soon as
     * onStartCommand sees that extra.
     */
    public static final int EVENT_CLOSE_CONNENT_OVER_CONNNECT = 60001;

    /**
     * Extras read by onStartCommand: EXTRA_FILE_TYPE becomes the FILE-TYPE form field of the
     * request, EXTRA_MESSAGER receives EVENT_CLOSE_CONNENT_OVER_CONNNECT, and EXTRA_OVERWRITE is
     * stored on the task.
     */
    public static final String EXTRA_FILE_TYPE = "extra_file_type";
    public static final String EXTRA_MESSAGER = "extra_messager";
    public static final String EXTRA_OVERWRITE = "extra_overwrite";

    /**
     * Process-wide flag so ensureChannel registers the channel at most once; it is also set below
     * Android O, where channels do not exist, so the version check is skipped afterwards.
     */
    private static boolean channelCreated = false;


    /**
     * Fallback used when neither the save path nor the server yields a name; new tasks also start
     * with it and replace it in run() on a first, non-continued run.
     */
    private static String defaultFileName = "修图神器下载文件.file";

    private NotificationManager notificationManager;
    /**
     * Overwritten by every start intent that carries a url, so it holds the path of the most
     * recently started download, not of each task.
     */
    private String downloadPath;// 用户指定的下载路径
    /**
     * Keyed by notification id; a second start with the same id replaces the entry, leaving the
     * earlier thread running but out of reach of the cancel and continue buttons. Changed only
     * from onStartCommand and task Handler callbacks, which all run on the main thread.
     */
    private SparseArray<DownloadTask> tasks = new SparseArray<>();//下载任务队列
    //Service与Activity的机制
    private final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Its ClientHandler is created while the service object is constructed, on the main thread, so
     * clients is only changed on the same thread that broadcastToClients runs on.
     */
    private final Messenger messenger = new Messenger(new ClientHandler());
    //下载地址对应的下载进度
    private static ConcurrentHashMap<String, Integer> progressMap = new ConcurrentHashMap<>();

    /**
     * BIND_AUTO_CREATE creates the service if needed; a client then wraps the IBinder in a
     * Messenger and sends what=1 with its own replyTo to start receiving broadcasts.
     */
    public static boolean bind(Context context, @NonNull ServiceConnection connection) {
        return context.bindService(
                new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE
        );
    }

    /**
     * 实例化监听器
     *
     * @param listenerClassName 监听器类名
     */
    private static DownloadListener2 createListener(Context context, String listenerClassName) {
        // Returns null when the name is null, unknown, not a DownloadListener2 or lacks an
        // accessible no-argument constructor; every use of the listener checks for null, so the
        // download then runs without callbacks.
        DownloadListener2 listener = null;

        try {
            // 根据类名实例化对象
            Class<?> clazz = Class.forName(listenerClassName);
            listener = (DownloadListener2) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listener;
    }

    /**
     * A filePath that names a file supplies the name directly, with no network access. Otherwise
     * the server's Content-Disposition header or final URL is tried, then URLUtil's guess from the
     * request URL, then defaultFileName, and the pick goes with filePath to
     * FileNames.getUniqueFileName. Because fetchRemoteFileName opens a connection, this must run
     * off the main thread, as DownloadTask.run does.
     */
    public static String resolveFileName(final String filePath, final String downloadUrl) {
        String fileName = "";

        /**
         * 检查用户指定下载路径
         */
        if (!TextUtils.isEmpty(filePath) && !isDirectoryPath(filePath)) {
            // Example: "/sdcard/dl/app.apk" gives "app.apk"; a nonexistent "/sdcard/dl" has no
            // dot, counts as a directory and takes the else branch.
            File file = new File(filePath);
            fileName = file.getName();
        } else {
            fileName = defaultFileName;

            // 根据url解析文件名
            String remoteFileName = fetchRemoteFileName(downloadUrl);
            // fetchRemoteFileName returns "" on any connection error and null only for an empty
            // url; both fall through to guessing from the request URL.
            if (TextUtils.isEmpty(remoteFileName)) {
                remoteFileName = URLUtil.guessFileName(downloadUrl, null, null);
            }

            if (!TextUtils.isEmpty(remoteFileName)) {
                fileName = remoteFileName;
            }

            fileName = FileNames.getUniqueFileName(filePath, fileName);
        }

        return fileName;
    }

    /**
     * Returns the channel id buildNotification uses; IMPORTANCE_LOW keeps the frequent progress
     * updates silent. A null manager still marks the channel as created.
     */
    public static String ensureChannel() {
        if (!channelCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel
                        channel =
                        new NotificationChannel("Meitu_low_importance", "Meitu_low_importance", NotificationManager.IMPORTANCE_LOW);
                final NotificationManager
                        mgr =
                        BaseApplication.getApplication().getSystemService(NotificationManager.class);
                if (mgr != null) {
                    mgr.createNotificationChannel(channel);
                }
            }
            channelCreated = true;
        }

        return "Meitu_low_importance";
    }


    /**
     * @param url 下载地址
     * @return 远端文件名
     */
    public static String fetchRemoteFileName(final String url) {
        // Makes a real request, so it must not run on the main thread; any failure, such as a
        // malformed URL or network error, is caught and leaves the name empty.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String filename = "";
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            // Reading the response code completes the request, so getURL below reports the address
            // after any redirects HttpURLConnection followed.
            conn.getResponseCode();
            URL targetUrl = conn.getURL();

            String header = conn.getHeaderField("Content-Disposition");
            if (!TextUtils.isEmpty(header)) {
                String filenamePrefix = "filename=";
                String lowerHeader = header.toLowerCase();
                // The leading greedy .* matches the last "filename=" in the header, and the group
                // takes everything after it. Example: attachment; filename="Photo.JPG" becomes
                // photo.jpg after lowercasing and quote removal. A later parameter such as ;
                // size=1 stays in the name. A header with only filename*= does not match and
                // leaves the name empty.
                String matchRegrex = ".*" + filenamePrefix + "(.*)";
                Pattern pattern = Pattern.compile(matchRegrex);
                Matcher matcher = pattern.matcher(lowerHeader);
                if (matcher.find()) {
                    filename = matcher.group(1);
                    if (!TextUtils.isEmpty(filename) && filename.contains("\"")) {
                        filename = filename.replace("\"", "");
                    }
                }
            } else {
                //header = null
                filename = URLUtil.guessFileName(targetUrl.toString(), null, null);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Strips any directory part left by the header or URL, so ../../x.apk becomes x.apk before
        // it is joined to the save folder.
        return lastPathSegment(filename);
    }

    /**
     * 去掉文件名中的目录部分，只保留最后一级名称
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Both separator styles are checked; "a\\b/c.txt" gives "c.txt", and a name ending in a
        // separator gives "".
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = index >= 0 ? name.substring(index + 1) : name;
        // A bare . or .. appended to a directory would name the folder itself or its parent, so it
        // becomes "" and resolveFileName falls back to its other sources.
        if (".".equals(segment.trim()) || "..".equals(segment.trim())) {
            return "";
        }
        return segment;
    }

    /**
     * 判断指定的路径是否是文件夹
     *
     * @param filePath 指定路径(可以是不存在的文件路径)
     * @return true 为文件夹，false 不为文件夹
     */
    private static boolean isDirectoryPath(final String filePath) {
        // An existing path is judged by the file system. A path not yet created counts as a folder
        // only when its last name has no dot, so "/sdcard/Download" is a folder and
        // "/sdcard/new.apk" a file; a dotted folder name that does not exist yet is taken as a
        // file.
        File file = new File(filePath);
        if (!file.exists()) {
            return file.getName().lastIndexOf('.') == -1;
        } else {
            return file.isDirectory();
        }
    }

    /**
     * 判断当前屏幕方向
     *
     * @return true — 横屏 false — 竖屏
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 判断服务是否正在运行
     *
     * @return true:服务已经运行 false:服务未运行
     */
    public static boolean isServiceRunning(Context context) {
        // pid != 0 excludes listed entries without a live process; any error from the system call
        // is caught and reported as not running.
        if (context == null) {
            return false;
        }
        try {
            ActivityManager
                    mActivityManager =
                    (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : mActivityManager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (DownloadService.class.getName()
                        .equals(service.service.getClassName()) && service.pid != 0) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 继续下载
     */
    private void resumeTask(int notificationId) {
        // Only reached after onStartCommand confirmed the id is in tasks; toggleDownload then
        // pauses a running task or replaces a paused or failed one.
        DownloadTask task = tasks.get(notificationId);
        Logger2.debug("NetLib_DownloadService", "downloadThread: " + task.getName());
        task.toggleDownload();
    }

    private void broadcastToClients(Message msg) {
        // Walks backwards so removing a Messenger whose process died does not shift the indices
        // still to visit; a dead client is dropped on its first failed send.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Messenger messanger = clients.get(i);
                messanger.send(msg);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }


    /**
     * Any exception from ToastUtil is only logged, so a toast problem never interrupts the caller.
     */
    public static void showToast(final Context context, final String msg) {
        try {
            ToastUtil.showShortToast(msg);
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    public static void unbind(Context context, @NonNull ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * 客户端Handler
     */
    @SuppressLint("HandlerLeak")
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 注册客户端
                    // Subscribes msg.replyTo; what=2 below removes it. Removing an unknown
                    // Messenger does nothing, while registering one twice makes it receive each
                    // broadcast twice.
                    clients.add(msg.replyTo);
                    break;

                case 2:// 注销客户端
                    clients.remove(msg.replyTo);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Messenger, so all clients talk to one ClientHandler.
        return this.messenger.getBinder();
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 清除之前添加未完成的下载任务
        DownloadDatabase manager = new DownloadDatabase();
        // Runs before the first onStartCommand, so stored records are reset before any task can
        // save its own in onDownloadStart.
        manager.clearDownloads(this);
    }




    @Override
    public void onDestroy() {
        Logger2.debug("NetLib_DownloadService", "onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                // Start intents are told apart by their extras: a notification-button command
                // string, a new download with url and downloadPath, or a downloadFailed notice.
                // The Messenger reply is sent first whenever that extra is present.
                Messenger messanger = (Messenger) extras.get(EXTRA_MESSAGER);

                if (messanger != null) {
                    Message msg = Message.obtain(null, EVENT_CLOSE_CONNENT_OVER_CONNNECT, 0, 0);
                    try {
                        messanger.send(msg);
                    } catch (RemoteException e) {
                        //Ignore this exception
                    }
                }
                String downloadMsg = extras.getString("com.renvozo.netlib.download.msg");
                if (!TextUtils.isEmpty(downloadMsg)) {
                    // The string comes from buildActionTag; "7:cancel" gives notification id 7 and
                    // command cancel.
                    String[] params = downloadMsg.split(":");

                    //需要处理的通知Id
                    int notificationId = Integer.parseInt(params[0]);
                    //处理的命令
                    String cmd = params[1].trim();

                    //判断当前服务的状态，按照实际情况 灵活的处理每个通知按钮的点击事件，
                    //例：暂停、继续、取消
                    if (!TextUtils.isEmpty(cmd) && tasks.indexOfKey(notificationId) >= 0) {
                        // cancel(true) removes the task, stops its request and queues message 6,
                        // so onDownloadCancelled clears the notification, record and listeners;
                        // continue toggles between pause and resume.
                        if ("cancel".equals(cmd)) {
                            DownloadTask task = tasks.get(notificationId);
                            task.cancel(true);
                        } else if ("continue".equals(cmd)) {
                            Logger2.debug("NetLib_DownloadService", "pauseOrContinueDownload: " + notificationId);
                            resumeTask(notificationId);
                        }
                    } else {
                        // A click for an id not in tasks, such as one left from before the process
                        // restarted, resets stored records, asks the user to restart and clears
                        // all of the app's notifications instead of acting on a stale task.
                        DownloadDatabase manager = new DownloadDatabase();
                        manager.clearDownloads(this);
                        if (DownloadService.isLandscape(getApplicationContext())) {
                            DownloadService.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.meitu_netlib_service_need_restart));
                        } else {
                            ToastUtil.showShortToast(getApplicationContext().getResources().getString(R.string.meitu_netlib_service_need_restart));
                        }

                        Logger2.debug("NetLib_DownloadService", "cancelAll");
                        notificationManager.cancelAll();
                    }
                } else {
                    String url = intent.getStringExtra("url");
                    Logger2.debug("NetLib_DownloadService", "url=" + url);
                    if (url != null && !url.equals("")) {
                        downloadPath = intent.getStringExtra("downloadPath");
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(downloadPath)) {
                            // A missing notificationId defaults to 0, so such starts share one key
                            // in tasks.
                            final int nId = intent.getIntExtra("notificationId", 0);

                            //获取监听器的类名
                            final String processListenerClassName = intent.getStringExtra("processListenerClassName");
                            // Null when the class-name extra is missing or invalid.
                            final DownloadListener2 listener = createListener(getApplicationContext(), processListenerClassName);
                            final boolean
                                    overwrite =
                                    extras.getBoolean(DownloadService.EXTRA_OVERWRITE);
                            final String fileType = extras.getString(DownloadService.EXTRA_FILE_TYPE);

                            // A null notification marks a first run: run() resolves the name,
                            // builds the notification and deletes any stale _temp file.
                            DownloadTask
                                    task =
                                    new DownloadTask(nId, null, url, downloadPath, defaultFileName, fileType, overwrite, listener);

                            // Stored before start() so button clicks for this id can find the task
                            // once run() has posted the notification.
                            tasks.put(nId, task);
                            Logger2.debug("NetLib_DownloadService", "downloadStart: " + nId);
                            task.start();
                        }
                    } else {
                        // With no url, a downloadFailed flag only removes that download's
                        // notification; -1 stands for an absent id.
                        final boolean downloadFailed = intent.getBooleanExtra("downloadFailed", false);
                        if (downloadFailed) {
                            int notificationId = intent.getIntExtra("notificationId", -1);
                            Logger2.debug("NetLib_DownloadService", "notificationId=" + notificationId);
                            NotificationManager notificationManager_ = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationId != -1) {
                                notificationManager_.cancel(notificationId);
                            }
                        }
                    }
                }
            }
        }

        // The base implementation returns START_STICKY for current target SDKs, so the system may
        // restart the service with a null intent, which the first check absorbs.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载进度封装
     */
    class DownloadProgress {
        /**
         * Byte counts handed from the worker to onProgress through Message.obj; 100 of 100 also
         * serves as a synthetic completed marker.
         */
        public long current = 0;
        public long total = 0;

        public DownloadState state = DownloadState.UNSTART;

        public DownloadProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }
    }

    /**
     * 下载任务
     */
    class DownloadTask extends Thread {
        /**
         * saveDir is the caller's path, file or folder; filePath is the final target built in
         * run(); fileName is what the notification and listeners show.
         */
        private String url;
        private String saveDir;
        private String filePath;
        private String fileName = defaultFileName;
        private String fileType = null;

        private DownloadListener2 listener;
        private int notificationId;
        private Notification notification = null;
        /**
         * True when built by toggleDownload with an existing notification: the run then keeps the
         * notification, name and partial _temp file instead of starting over.
         */
        private boolean isContinue;

        private boolean overwrite = false;

        private PendingIntent pendingIntent;

        /**
         * 用于区分上次更新通知时的进度
         */
        private int lastPercent;

        /**
         * 用于区分上次更新通知时的时间
         */
        private long lastUpdateTime;

        /**
         * 已下载字节
         */
        long downloadedBytes = 0L;
        /**
         * 所有字节
         */
        long totalBytes = 0L;

        //根据下载状态显示进度
        private int downloadState = -1;
        //用于暂停/继续下载的句柄
        private HttpRequest2 httpRequest;
        //根据不同的下载状态，向主线程发送不同的消息
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes posted by run() and cancel(). Every task is constructed on the main
                // thread, so this Handler, and the broadcasts and notification updates it
                // triggers, run there.
                switch (msg.what) {
                    case 2://下载开始
                        onDownloadStart(msg);
                        break;
                    case 5://下载进度更新
                        onProgress(msg);
                        break;
                    case 3://下载失败
                        onDownloadFailed(msg);
                        break;
                    case 4://文件路径不合法
                        onPathInvalid(msg);
                        break;
                    case 6://下载被取消
                        onDownloadCancelled(msg);
                        break;
                }
            }
        };

        /**
         * Rejects an empty url; a null listener, fileType or notification is accepted.
         */
        public DownloadTask(int notificationId, Notification notification, String url, String saveDir, String fileName, String fileType, boolean overwrite, DownloadListener2 listener) {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url不能为空");
            }

            this.url = url;
            this.saveDir = saveDir;
            this.fileName = fileName;
            this.fileType = fileType;
            this.overwrite = overwrite;
            this.listener = listener;
            this.notificationId = notificationId;
            this.notification = notification;
            // Only toggleDownload passes a non-null notification, so it doubles as the continue
            // marker.
            this.isContinue = notification != null;
            if (isContinue) {
                this.notification = notification;
            }
        }

        /**
         * 更新通知栏上的下载按钮
         */
        private void updateActionButtons() {
            // downloadState 1 shows the continue icon, anything else the pause icon. Needs
            // notification to be non-null, which holds once run() has built it or the task was
            // continued.
            notification.contentView.setInt(R.id.btn_continue, "setBackgroundResource", downloadState == 1 ? R.drawable.noti_continue : R.drawable.noti_pause);
            int flag = 0;
            // Android 12 (S) and later reject PendingIntents that do not declare mutability, so
            // FLAG_IMMUTABLE is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), flag);
            notificationManager.notify(notificationId, notification);
        }

        /**
         * 更新通知栏上的进度
         */
        private void updateProgressView(int percent, String remaining) {
            // Changes the existing RemoteViews and reposts under the same id, which updates the
            // notification in place rather than adding one.
            RemoteViews view = notification.contentView;
            view.setProgressBar(R.id.progress_bar, 100, percent, false);
            view.setTextViewText(R.id.tv_progress, percent + "%");
            view.setTextViewText(R.id.noti_remain, remaining);
            view.setTextViewText(R.id.tv_title, DownloadService.this.getResources().getString(R.string.meitu_netlib_notification_prefix) + fileName);

            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            notification.contentIntent = PendingIntent.getActivity(DownloadService.this.getApplicationContext(), 0, new Intent(), flag);
            notificationManager.notify(notificationId, notification);
        }

        //显示通知
        private Notification buildNotification(String title, boolean keepNoti, int notificationId, int percent) {
            // With keepNoti true the notification is ongoing, gets continue and cancel buttons and
            // is posted at once. With false it auto-cancels, hides both buttons and is only
            // returned. refreshNotification always passes true with percent 0.
            final Context context = DownloadService.this.getApplicationContext();
            // 创建新的Notification
            Notification notification = new NotificationCompat.Builder(context, DownloadService.ensureChannel())
                    .setSmallIcon(R.drawable.video_launcher)
                    .setTicker(DownloadService.this.getResources().getString(R.string.meitu_netlib_service_started))
                    .setWhen(System.currentTimeMillis())
                    .build();

            // 将下载任务添加到通知栏中
            RemoteViews views = new RemoteViews(
                    context.getPackageName(), R.layout.meitu_netlib_download_notification);

            //设置自定义滚动型进度条的进度
            views.setProgressBar(R.id.progress_bar, 100, percent, false);

            String percentStr = percent + "% ";
            // Languages 1 and 2 put the downloaded label before the number, label + "40%"; any
            // other value gives "40% " + label.
            int language = AppConfig.getInstance().getAppLanguage(DownloadService.this.getApplicationContext(), true);
            switch (language) {
                case 2:
                case 1:
                    percentStr = DownloadService.this.getResources().getString(R.string.noti_has_downloaded) + percent + "%";
                    break;
                default:
                    percentStr = percentStr + DownloadService.this.getResources().getString(R.string.noti_has_downloaded);
                    break;
            }

            views.setTextViewText(R.id.tv_progress, percentStr);
            //设置通知标题、拼接字符串
            views.setTextViewText(R.id.tv_title, context.getResources().getString(R.string.meitu_netlib_notification_prefix) + title);
            notification.contentView = views;

            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), flag);

            // Each button fires a service intent carrying "id:continue" or "id:cancel", handled by
            // onStartCommand.
            if (keepNoti) {
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                String reStartDownload = buildActionTag(notificationId, "continue");
                PendingIntent reStartPendingIntent = createActionIntent(getApplicationContext(), reStartDownload);
                views.setOnClickPendingIntent(R.id.btn_continue, reStartPendingIntent);
                views.setViewVisibility(R.id.btn_continue, View.VISIBLE);


                String cancelDownload = buildActionTag(notificationId, "cancel");
                PendingIntent cancelPendingIntent = createActionIntent(getApplicationContext(), cancelDownload);
                int actionBtn = R.id.btn_cancel;
                views.setViewVisibility(actionBtn, View.VISIBLE);
                views.setOnClickPendingIntent(actionBtn, cancelPendingIntent);

                showNotification(notification, notificationId);
            } else {
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                views.setViewVisibility(R.id.btn_continue, View.GONE);
                views.setViewVisibility(R.id.btn_cancel, View.GONE);
            }

            return notification;
        }

        private void applyNotificationStyle(RemoteViews views) {
        }

        /**
         * @param percent 当前进度
         * @param speed   速度
         * @return 计算剩余时间 xx 分钟/秒
         */
        private String formatRemainingTime(int percent, float speed) {
            // Speed is in percent per millisecond, as computed in onProgress. Example: at 40% with
            // speed 0.001, (100 - 40) / 0.001 = 60000 ms, / 1000 = 60 s, and 60 / 60 = 1, so the
            // text is the remain label, 1 and the minute label. Under 60 seconds the second count
            // is shown instead, and a zero speed, as on the first update, yields "".
            String leftTimeStr = DownloadService.this.getApplicationContext().getResources().getString(R.string.noti_remain);
            String minString = DownloadService.this.getApplicationContext().getResources().getString(R.string.noti_minute);
            String secondString = DownloadService.this.getApplicationContext().getResources().getString(R.string.noti_second);
            //计算剩余时间
            String remaining = "";
            int pro = percent;//已经下载的进度
            float avgSpeed = speed;//速度
            if (avgSpeed != 0.0f) {
                long delayTime = (long) ((100 - pro) / avgSpeed) / 1000;
                int hour = (int) delayTime / 60;
                if (hour > 0) {
                    remaining = leftTimeStr + hour + minString;//拼装字符串
                } else {
                    remaining = leftTimeStr + delayTime + secondString;//拼装字符串
                }
            }

            return remaining;
        }

        /**
         * 显示通知
         */
        private void showNotification(Notification notification, int notificationId) {
            // A newly shown task is downloading, so the button starts as pause.
            notification.contentView.setInt(R.id.btn_continue, "setBackgroundResource", R.drawable.noti_pause);
            applyNotificationStyle(notification.contentView);
            notificationManager.notify(notificationId, notification);
        }

        /**
         * 下载成功
         */
        private void onDownloadSuccess() {
            // Runs 300 ms after progress reaches 100%. Builds a view intent for the saved file,
            // with a MIME type from its extension or "" when there is none, and posts a completion
            // notice unless onComplete returns true. It also broadcasts 30004 and drops the url
            // from progressMap.
            String type = null;
            String fileExtension = FileNames.getExtension(filePath);
            if (!TextUtils.isEmpty(fileExtension)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(fileExtension);
            } else {
                type = "";
            }

            File file = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android7.0
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileProvider", file);
                intent.setDataAndType(uri, type);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            final int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // 将下载任务添加到通知栏中
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, flag);

            Notification.Builder builder = new Notification.Builder(DownloadService.this);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(DownloadService.this.getString(R.string.download_finished));
            builder.setContentText(fileName);

            notification = builder.getNotification();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            boolean isCanceled = false;
            if (listener != null) {
                isCanceled = listener.onComplete(DownloadService.this.getApplicationContext(), new DownloadInfo(url, filePath, fileName, 0, notificationId));
            }

            // 发送消息通知有下载完成了
            Message msg1 = Message.obtain(null, 30004, 0, 0);
            msg1.setData(new DownloadInfo(url, filePath, fileName, 0, notificationId).toBundle());
            broadcastToClients(msg1);

            // 消除之前进度的通知栏，展示成功之后的通知栏
            notificationManager.cancel(notificationId);
            if (!isCanceled) {
                notificationManager.notify(notificationId, notification);
            }

            progressMap.remove(url);

        }


        /**
         * Reached only through message 6 from cancel(): removes the notification and stored
         * record, calls onCancel, broadcasts 30005 and drops the progress entry.
         */
        private void onDownloadCancelled(Message msg) {
            notificationManager.cancel(notificationId);

            // 当下载被删除后，清除数据库中删除过的下载
            DownloadDatabase manager = new DownloadDatabase();
            manager.removeDownload(DownloadService.this, url);

            if (listener != null) {
                listener.onCancel(DownloadService.this.getApplicationContext(), new DownloadInfo(url, filePath, fileName, 0, notificationId));
            }

            // 发送消息通知下载已取消
            Message msg1 = Message.obtain(null, 30005, 0, 0);
            msg1.setData(new DownloadInfo(url, filePath, fileName, 0, notificationId).toBundle());
            broadcastToClients(msg1);
            progressMap.remove(url);

        }

        private void onDownloadFailed(Message msg) {
            // Shows the failure toast, switches the button to continue so a tap restarts through
            // toggleDownload, and broadcasts 30002. msg.arg1 holds the error code from onFailure,
            // or 0 when the temp file could not be moved.
            if (DownloadService.isLandscape(getApplicationContext())) {
                DownloadService.showToast(getApplicationContext(), fileName + getApplicationContext().getString(R.string.meitu_netlib_download_failed));
            } else {
                ToastUtil.showShortToast(fileName + getApplicationContext().getString(R.string.meitu_netlib_download_failed));
            }

            downloadState = 1;//更改状态为失败
            updateActionButtons();

            // 发送消息通知下载失败
            Message msg1 = Message.obtain(null, 30002, 0, 0);
            msg1.setData(new DownloadInfo(url, filePath, fileName, 0, notificationId).toBundle());
            broadcastToClients(msg1);

            // Code -4001 ends the task through cancel(false), which removes it from tasks and runs
            // the cancelled path instead of leaving it resumable.
            if (msg.arg1 == -4001) {
                cancel(false);
            }

            progressMap.remove(url);
        }

        private void onPathInvalid(Message msg) {
            if (DownloadService.isLandscape(getApplicationContext())) {
                DownloadService.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.meitu_netlib_path_invalidate));
            } else {
                ToastUtil.showShortToast(getApplicationContext().getResources().getString(R.string.meitu_netlib_path_invalidate));
            }
        }

        /**
         * 下载进度
         */
        private void onProgress(Message msg) {
            // Both counts are stored before the notification check, so they stay current even when
            // nothing can be drawn.
            DownloadProgress
                    pro =
                    (DownloadProgress) msg.obj;
            downloadedBytes = pro.total;
            totalBytes = pro.current;
            //如果通知为空或不存在视图内容，则直接返回
            if (notification == null || notification.contentView == null) {
                return;
            }

            //下载进度
            int percent = (int) (((float) downloadedBytes / (float) totalBytes) * 100);
            // percent is downloadedBytes over totalBytes times 100, truncated; 512 of 2048 gives
            // 25. Work happens only when it rises past lastPercent, at most once per percent step.
            // Float division by zero does not throw but gives NaN (percent 0) or infinity (percent
            // Integer.MAX_VALUE).
            if (percent % 1 == 0 && percent > lastPercent) {
                //速度
                float avgSpeed = 0.0f;
                if (lastUpdateTime != 0L) {
                    // Percent gained per millisecond since the previous update; stays 0 on the
                    // first update, while lastUpdateTime is still 0.
                    avgSpeed = ((float) (percent - lastPercent) / (float) (System.currentTimeMillis() - lastUpdateTime));
                }
                //更新进度
                lastPercent = percent;
                //更新时间
                lastUpdateTime = System.currentTimeMillis();
                //更新进度
                String formatTime = formatRemainingTime(percent, avgSpeed);

                //通知主线程更新进度条
                Message msg1 = Message.obtain(null, 30003, percent, percent);
                msg1.setData(new DownloadInfo(url, filePath, fileName, percent, notificationId).toBundle());
                broadcastToClients(msg1);

                //更新下载进度
                updateProgressView(percent, formatTime);

                // progressMap is static and keyed by url, so two tasks for the same url overwrite
                // each other's percent.
                progressMap.put(url, percent);

                //已经下载完成需要关闭
                if (percent >= 100) {
                    // The new Handler binds to the main looper, so onDownloadSuccess runs there
                    // 300 ms after the 100% view was posted.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadSuccess();
                        }
                    }, 300);
                }
            }
        }

        /**
         * 下载开始
         */
        private void onDownloadStart(Message msg) {
            //首次下载
            if (!isContinue) {
                //保存数据
                DownloadDatabase manager = new DownloadDatabase();
                // First run only: records the url with downloadState as it is when this message is
                // handled, calls onStart, broadcasts 30001 and seeds progressMap with 0. A
                // continued run only broadcasts 30007.
                manager.saveDownload(DownloadService.this, url, downloadState);

                //更新状态
                if (listener != null) {
                    listener.onStart(DownloadService.this.getApplicationContext(), new DownloadInfo(url, filePath, fileName, 0, notificationId));
                }

                Message msg1 = Message.obtain(null, 30001, 0, 0);
                msg1.setData(new DownloadInfo(url, filePath, fileName, 0, notificationId).toBundle());
                broadcastToClients(msg1);
                progressMap.put(url, 0);

            } else {//非首次下载
                Message msg1 = Message.obtain(null, 30007, 0, 0);
                msg1.setData(new DownloadInfo(url, filePath, fileName, 0, notificationId).toBundle());
                broadcastToClients(msg1);
            }

        }

        /***
         * 更改状态时，刷新通知栏
         */
        private void refreshNotification(int notificationId) {
            // Always builds a fresh ongoing notification at 0%, replacing the one the task held.
            notification = buildNotification(fileName, true, notificationId, 0);
        }


        @SuppressWarnings("deprecation")
        public void cancel(boolean deleteFile) {
            // Removing from tasks first sends later button clicks for this id to the unknown-id
            // branch of onStartCommand. The request is only cancelled once onDownloadStart has
            // stored it, and message 6 runs the cleanup on the main thread.
            tasks.remove(notificationId);
            if (httpRequest != null) {
                httpRequest.cancel();
            }
            handler.sendEmptyMessage(6);
        }

        //通过Intent启动服务的方式处理点击事件
        public PendingIntent createActionIntent(Context context, String tag) {
            // The request code is tag.hashCode() because PendingIntents whose intents differ only
            // in extras count as the same; distinct codes keep each notification's continue and
            // cancel buttons apart.
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("com.renvozo.netlib.download.msg", tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PendingIntent.getService(context, tag.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
            }
            return PendingIntent.getService(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //构建需要处理的通知Id
        public String buildActionTag(int notificationId, String action) {
            // Parsed back by onStartCommand: decimal id, a colon, then the command.
            return String.valueOf(notificationId) + ":" + action;
        }


        @Override
        public void run() {
            // Worker-thread body. The name is resolved before the notification is built, and the
            // target path is fixed before the temp file is checked. Message 2 is posted before the
            // request is queued, so the start broadcast precedes any progress.
            super.run();

            Logger2.debug("NetLib_DownloadService", "isContinue: " + isContinue);
            /**
             * 更新通知栏
             * */
            if (!isContinue) {
                fileName = DownloadService.resolveFileName(saveDir, url);
                refreshNotification(notificationId);
            }


            /**
             * 文件路径
             * */
            filePath = TextUtils.isEmpty(saveDir) ? (saveDir + fileName) : saveDir;
            // A non-empty saveDir is the starting path; if it looks like a directory, fileName is
            // appended with exactly one slash, so "/sdcard/dl/" and "/sdcard/dl" with "a.apk" both
            // give "/sdcard/dl/a.apk".
            if (isDirectoryPath(filePath)) {
                filePath += filePath.endsWith("/") ? fileName : "/" + fileName;//文件名称
            }


            /**
             * 处理下载路径路径不存在的情况
             * */
            File file = new File(filePath);
            // When parent folders have to be created the target cannot exist yet, so the
            // existing-file shortcut only applies when the parent was already there.
            if (!file.getParentFile().exists()) {//处理保存路径不存在造成的崩溃
                file.getParentFile().mkdirs();
            } else {
                // On a first run an existing target is reported as complete by posting 100 of 100,
                // with no request; onProgress then schedules onDownloadSuccess. Continued runs
                // skip this.
                if (file.exists() && !isContinue) {//文件存在
                    // 这里直接刷新进度条为最后
                    DownloadProgress
                            progress =
                            new DownloadProgress(100, 100);
                    progress.state = DownloadState.SUCCESS;

                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;

                    handler.sendMessage(msg);
                    return;
                }
            }

            //删除旧的缓存
            File tempFile = new File(filePath + "_temp");//缓存文件
            // A first run discards leftover _temp bytes so they are not taken as partial data of
            // this download; a continued run keeps them for resumption.
            if (tempFile.exists() && !isContinue) {//此处判断isContinue,如果是继续下载,则不需要删除缓存文件
                tempFile.delete();
            }

            handler.sendEmptyMessage(2);

            final HttpRequest2 request = new HttpRequest2();
            request.url(url);
            if (fileType != null) {
                request.addForm("FILE-TYPE", fileType);
            }
            // Enables break-point resume for this request; partial data lives in the _temp path
            // handed to ResumableFileHandler.
            request.setRequestSupportFileResumeFromBreakPoint(BaseApplication.getApplication());
            Logger2.debug("NetLib_DownloadService", "this.overwrite && !this.isContinue ");
            HttpClient.getInstance().enqueue(request, new ResumableFileHandler(filePath + "_temp") {
                @Override
                public void onFailure(HttpRequest2 httpRequest2, int errorCode, Exception e) {
                    // 状态码不在 200~206 之间视为失败
                    if (errorCode > 206 || errorCode < 200) {
                        // Only codes outside 200 to 206 count: 404 posts message 3 with arg1 404,
                        // while 206, partial content on resume, is not a failure.
                        Message msg = handler.obtainMessage(3);
                        msg.arg1 = errorCode;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onProgress(long currentLength, long totalLength, long offset) {
                    // Sent as message 5 so onProgress handles it on the main thread; the first
                    // argument becomes current and the second total.
                    DownloadProgress
                            progress =
                            new DownloadProgress(currentLength, currentLength - totalLength + offset);

                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;

                    handler.sendMessage(msg);
                }

                @Override
                public void onFinish(long totalReadLength, long currentLength, long offset) {
                    // The file moves into place only after the body is written; if the move and
                    // the fallback copy both fail, message 3 reports failure with arg1 0 and no
                    // completion is posted.
                    if (!moveTempFile(filePath + "_temp", filePath)) {
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    DownloadProgress
                            progress =
                            new DownloadProgress(100, 100);
                    progress.state = DownloadState.SUCCESS;

                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;

                    handler.sendMessage(msg);

                    // The stored record goes once the file is in place, while the success path
                    // itself runs later on the main thread.
                    DownloadDatabase downloadDatabase = new DownloadDatabase();
                    downloadDatabase.removeDownload(DownloadService.this, url);
                }

                @Override
                public void onDownloadStart(long totalLength, long uniqueTag) {
                    // Stores the request so cancel() and toggleDownload can stop it, and marks the
                    // task as downloading.
                    httpRequest = request;
                    downloadState = 0; //更新状态 0 下载中 1 暂停或失败
                }
            });
        }

        /**
         * 处理继续下载
         */
        public void toggleDownload() {
            // State 1 means paused or failed. A Thread cannot be started twice, so resuming builds
            // a new DownloadTask with the same id and this notification, making it a continued
            // run, and puts it in tasks in place of this one. Otherwise the current request is
            // cancelled and the state becomes 1.
            if (downloadState == 1) {
                Logger2.debug("NetLib_DownloadService", "downloadState == 1");
                //再建一次
                tasks.remove(notificationId);
                DownloadTask task = DownloadService.this.new DownloadTask(notificationId, notification, url, saveDir, fileName, fileType, overwrite, listener);
                tasks.put(notificationId, task);
                task.start();

                // Set on this old object so updateActionButtons below shows pause on the shared
                // notification; the new task keeps its own state.
                downloadState = 0;
            } else {
                Logger2.debug("NetLib_DownloadService", "downloadState == 0");
                //停止下载
                if (httpRequest != null) {
                    httpRequest.cancel();
                }

                downloadState = 1;
            }

            // Needs notification to be non-null; the resumed task holds the same object, so the
            // button change applies to it too.
            updateActionButtons();//更新按钮状态
        }


        /**
         * 将下载文件从缓存文件拷贝到正式文件
         */
        protected boolean moveTempFile(String tempFilePath, String targetPath) {
            // If the target already exists it returns true and leaves the temp file alone.
            // Otherwise it tries a move, then on any exception a copy followed by deleting the
            // temp file; only a failed copy returns false.
            File targetFile = new File(targetPath);
            if (!targetFile.exists()) {
                try {
                    FileUtils.moveFile(new File(tempFilePath), targetFile);
                    return true;
                } catch (Exception e) {
                    Logger2.error(e);
                    try {
                        FileUtils.copyFile(tempFilePath, targetPath);
                    } catch (IOException ex) {
                        Logger2.error(ex);
                        return false;
                    }
                    PathUtils.deletePath(tempFilePath);
                    return true;
                }
            }

            return true;
        }


    }

    /**
     * Implementations are created by name through createListener, so they need a public
     * no-argument constructor; each callback is invoked on the main thread from a task's Handler
     * work.
     */
    public interface DownloadListener2 {

        /**
         * 下载开始的回调方法
         *
         * @param context 上下文
         * @param info    下载信息
         */
        void onStart(Context context, @NonNull DownloadInfo info);

        /**
         * 下载成功的回调方法
         * 该方法处理完成后将返回<code>true</code>决定是否停止通知栏上的下载图标
         *
         * @param context 上下文
         * @param info    下载信息
         */
        boolean onComplete(Context context, @NonNull DownloadInfo info);

        /**
         * 下载取消的回调方法
         * @param context 上下文
         * @param info 下载信息
         */
        void onCancel(Context context, @NonNull DownloadInfo info);
    }
}
