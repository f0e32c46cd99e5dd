/*
 * Lists the download tasks the download manager has stored and lets the user delete them one at a
 * time. Without the required permissions the screen shows a toast and closes. Otherwise the tasks
 * load on a background thread behind a loading dialog, and the views are built back on the main
 * thread: one progress bar per task, with dividers between them. Deleting a task removes its views
 * and list entry and cancels its download. Once no tasks remain, the empty view is shown instead.
 */
package com.renvozo.downloadui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvozo.downloadui.widget.DivideView;
import com.renvozo.downloadui.widget.MtdlProgressBar;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.callback.OnCloseListener;

import java.util.List;

import toast.ToastUtil;
import util.ActivityUtil;
import app.util.LoadingDialogHelper;
import util.PermissionChecker;
import app.util.ThreadManager;

public class DownloadManageActivity extends StatusBarActivity {

    private LinearLayout container;
    private ScrollView scrollPanel;

    private List<AppInfo> tasks;
    private DownloadManager downloadManager;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlui_activity_download_manage);

        scrollPanel = findViewById(R.id.svPanel);
        container = findViewById(R.id.llContainer);
        if (PermissionChecker.hasPermissions(this)) loadTasks();
        else {
            // The toast helper is given the application context before it is asked to show the
            // message.
            ToastUtil.setContext(getApplicationContext());
            ToastUtil.showResToast(R.string.dlui_toast_lack_permissions);
            finish();
        }
    }

    private void loadTasks() {
        downloadManager = DownloadManager.getInstance(getApplicationContext());

        // Created on the main thread during onCreate, so posted work runs there and may touch
        // views.
        handler = new Handler();

        LoadingDialogHelper.showDialog(this, "加载中");
        ThreadManager.execute(new Runnable() {
            public void run() {
                tasks = downloadManager.syncLoadAllTasks(getApplicationContext());
                // Views are built only if the activity is still valid when loading finishes; the
                // dialog is dismissed either way.
                if (ActivityUtil.isActivityValid(DownloadManageActivity.this)) {
                    handler.post(new Runnable() {
                        public void run() {
                            addTaskViews();
                        }
                    });
                }
                LoadingDialogHelper.dismissDialog();
            }
        });
    }

    private void addTaskViews() {
        // A null or empty task list shows the empty view and builds no bars.
        if (updateEmptyState()) return;

        int i = 0;
        for (final AppInfo info : tasks) {
            final MtdlProgressBar bar = new MtdlProgressBar(this);
            bar.setup(info.getUrl(), info.getPackageName(), info.getVersionCode(), info.getTitle());
            bar.bind(this);
            container.addView(bar);

            DivideView divider = null;
            // Dividers go only between bars: three tasks give bar, divider, bar, divider, bar, so
            // the last bar has none.
            if (i < tasks.size() - 1) {
                divider = new DivideView(this);
                container.addView(divider);
            }

            // Captured so that deleting a bar also removes the divider added after it.
            final DivideView dividerForClose = divider;
            bar.setOnCloseListener(new OnCloseListener() {
                @Override
                public void onClose() {
                    confirmDelete(bar, dividerForClose, info);
                }
            });
            i++;
        }
    }

    private void confirmDelete(final MtdlProgressBar progressBar, final DivideView divider, final AppInfo info) {
        String title = TextUtils.isEmpty(info.getTitle()) ? "确认要删除该条下载任务么？" : "确认要删除" + info.getTitle() + "的下载任务么？";
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(title)
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bar is released before its view is removed. The list entry, the
                        // empty state and finally the download itself are updated after that.
                        progressBar.release();
                        container.removeView(progressBar);
                        if (divider != null) container.removeView(divider);
                        tasks.remove(info);
                        updateEmptyState();
                        downloadManager.cancel(DownloadManageActivity.this, info.getUrl());
                    }
                })
                .show();
    }

    private boolean updateEmptyState() {
        boolean empty = true;
        if (tasks != null && tasks.size() > 0) empty = false;

        if (empty) {
            // The panel is hidden and the empty stub inflated only while the activity is valid;
            // the result is returned either way.
            if (ActivityUtil.isActivityValid(this)) {
                scrollPanel.setVisibility(View.GONE);
                ((ViewStub) findViewById(R.id.stubEmpty)).inflate();
            }
        }
        return empty;
    }
}
