/*
 * Keeps one status notification per download url, drawn from a custom RemoteViews layout. Its
 * single button sends an intent to the download service, with an action chosen from the item's
 * status. init must run first: it stores the context, creates the url-to-id map and, on API 26+,
 * the channel. It also creates the one shared Notification.Builder that every later build reuses.
 * showNotification maps the url to a stable id and posts or refreshes the notification;
 * cancelNotification and cancelByInfo remove one. cancelAll removes every tracked id and drops the
 * manager and map; after that, show and cancel return early until init runs again.
 */
package com.renvozo.mtcpdownload.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.renvozo.mtcpdownload.R;
import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.statistics.StatisticsHelper;
import com.renvozo.mtcpdownload.util.ResUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载通知栏的显示
 */
public class DownloadNotifier {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * object.
     */
    private static volatile DownloadNotifier instance;

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Shared by all notifications: fields set in init persist, and buildNotification replaces the
     * content view on every build.
     */
    private Notification.Builder builder;

    //每个应用对应一个不同的标识，使用一个ConcurrentHashMap记录
    private ConcurrentHashMap<String, Integer> notificationIds;

    private DownloadNotifier() {

    }

    public static DownloadNotifier getInstance() {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the id already stored for the url, or assigns a new one counted from 2000 by the
     * map's current size; with two urls tracked, a third gets 2002. Returns -1 for an empty url or
     * before init, and callers treat -1 as "do nothing". The id also serves as the PendingIntent
     * request code.
     */
    private int getNotificationId(String url) {
        if (!TextUtils.isEmpty(url) && notificationIds != null) {
            int id;
            if (notificationIds.get(url) != null) {
                id = notificationIds.get(url);
            } else {
                id = 2000 + notificationIds.size();
                notificationIds.put(url, id);
            }
            return id;
        }
        return -1;
    }

    private Notification buildNotification(@NonNull AppInfo item, int id) {
        //builder是一个单例对象，每次显示通知前都需要重新设置内容视图
        builder.setContent(buildRemoteViews(item, id));
        // Priority is set on every build because the builder is shared; below API 26 it sets the
        // notification's importance, and from API 26 the channel does.
        Notification notification = builder.setPriority(Notification.PRIORITY_HIGH).build();
        //设置这个flag位可以使得通知不会被清除
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    private RemoteViews buildRemoteViews(@NonNull AppInfo item, int id) {
        RemoteViews remoteViews;

        // The lowercased manufacturer name picks one of two layouts, so both layouts must contain
        // every view id set below.
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)
                && manufacturer.toLowerCase().contains("xiaomi")) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.dl_notify_view_xiaomi);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dl_notify_view);
        }

        //设置标题、进度和操作按钮
        remoteViews.setTextViewText(R.id.tvNotifyTitle,
                item.getTitle());
        // Progress is drawn against a fixed maximum of 100, so getProgress is read as a
        // percentage: 45 fills 45 % of the bar.
        remoteViews.setProgressBar(R.id.pbNotify,
                100, item.getProgress(), false);
        remoteViews.setTextViewText(R.id.btnNotifyOp,
                ResUtils.getStatusText(context, item.getStatus()));
        remoteViews.setOnClickPendingIntent(R.id.btnNotifyOp,
                buildPendingIntent(item, id));

        //仅在状态为3、4、6时显示已下载大小和剩余时间
        if (item.getStatus() == 3
                || item.getStatus() == 4
                || item.getStatus() == 6) {
            remoteViews.setTextViewText(R.id.tvNotifySize,
                    item.getDownloadPerSize());
            remoteViews.setTextViewText(R.id.tvNotifyTime,
                    item.getRemainingTime());
        } else {
            remoteViews.setTextViewText(R.id.tvNotifySize, "");
            remoteViews.setTextViewText(R.id.tvNotifyTime, "");
        }
        return remoteViews;
    }

    /**
     * 构建PendingIntent，用于绑定到每个按钮的onClickPendingIntent方法上
     */
    private PendingIntent buildPendingIntent(@NonNull AppInfo item, int id) {
        //构建Intent时，需要将每个应用独有的Action和附加数据放进intent中，
        // 再构建一个PendingIntent，在点击一个下载应用的按钮时触发
        Intent intent = new Intent("com.renvozo.multithreaddownload.service.DownloadService");
        // The explicit package keeps this action-based intent inside the app, as Android requires
        // for service intents from API 21.
        intent.setPackage(context.getPackageName());
        //根据当前的应用下载状态，设置意图的Action和附加数据
        switch (item.getStatus()) {
            case 3:
                //暂停下载
                StatisticsHelper.pauseCount = 1;
                intent.putExtra("extra_action",
                        "action_pause");
                intent.putExtra("extra_url", item.getUrl());
                intent.putExtra("extra_app_info", item);
                intent.putExtra("extra_from",
                        1);
                break;
            // Statuses 0, 2, 4 and 5 share the download action, and 6 and 7 share install; both
            // carry position 0. Status 1 carries only the action, with no url or item. Any other
            // status leaves the intent with no action extra.
            case 0:
            case 2:
            case 4:
            case 5:
                //开始下载
                intent.putExtra("extra_action",
                        "action_download");
                intent.putExtra("extra_position", 0);
                intent.putExtra("extra_url", item.getUrl());
                intent.putExtra("extra_app_info", item);
                intent.putExtra("extra_from",
                        1);
                break;
            case 6:
            case 7:
                //开始安装
                intent.putExtra("extra_action",
                        "action_install");
                intent.putExtra("extra_position", 0);
                intent.putExtra("extra_url", item.getUrl());
                intent.putExtra("extra_app_info", item);
                intent.putExtra("extra_from",
                        1);
                break;
            case 1:
                //默认动作
                intent.putExtra("extra_action",
                        "action_default");
                break;
            default:
                //默认（按钮无交互，仅做显示）
                break;
        }
        //使用通知id作为requestCode，区分各应用的PendingIntent
        return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 初始化配置
     */
    public void init(Context context) {
        // Calling init again after cancelAll replaces the map and builder, so ids for new urls
        // start again from 2000.
        this.context = context;
        notificationIds = new ConcurrentHashMap<>(8);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        //初始化不变的部分
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //初始化一个NotificationChannel
            NotificationChannel channel = new NotificationChannel("320",
                    "DownloadManager",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            //上面创建的NotificationChannel通知在Android 8.0上提供服务
            notificationManager.createNotificationChannel(channel);
        }

        builder = new Notification.Builder(this.context);
        //设置最小图标
        builder.setSmallIcon(R.mipmap.dl_ic_download);
        builder.setContentText("");
        builder.setContentTitle("\u793a\u4f8b\u4e0b\u8f7d\u670d\u52a1");
        builder.setDefaults(8);
        //仅提醒一次
        builder.setOnlyAlertOnce(true);
        //非常驻通知
        builder.setOngoing(false);
        //设置当用户点击它时是否自动将其取消
        builder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置构建器使用的通知渠道的id
            builder.setChannelId("320");
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //不作为分组摘要
            builder.setGroupSummary(false);
            //设置通知分组
            builder.setGroup("meitu");
        }
    }

    public void showNotification(AppInfo item) {
        if (item == null || notificationManager == null) {
            return;
        }
        // Repeated calls for one url reuse its id, so notify updates the existing notification
        // instead of adding another.
        int id = getNotificationId(item.getUrl());
        if (id == -1) {
            return;
        }
        notificationManager.notify(id, buildNotification(item, id));
    }

    public void cancelNotification(String url) {
        if (notificationManager == null) {
            return;
        }
        // This goes through getNotificationId, so a url that was never shown still gets an id
        // registered before cancel runs.
        int id = getNotificationId(url);
        if (id == -1) {
            return;
        }
        notificationManager.cancel(id);
    }

    public void cancelAll() {
        // Any exception from cancel or the map is caught and printed, so this reset never throws
        // to the caller.
        try {
            if (notificationManager != null) {
                if (notificationIds != null) {
                    for (Map.Entry<String, Integer> entry : notificationIds.entrySet()) {
                        notificationManager.cancel(entry.getValue());
                    }
                }
                // Nulling the manager is what makes later show and cancel calls return early until
                // init runs again.
                notificationManager = null;
            }
            if (notificationIds != null) {
                notificationIds.clear();
                notificationIds = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelByInfo(AppInfo info) {
        if (info == null) {
            return;
        }
        cancelNotification(info.getUrl());
    }

    /**
     * Needs init to have run. The result has the fields set in init plus whatever content view the
     * last buildNotification left on the shared builder.
     */
    public Notification buildDefault() {
        return builder.setPriority(Notification.PRIORITY_HIGH).build();
    }

}
