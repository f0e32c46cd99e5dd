/*
 * Download row with a title, a progress bar, size and time text, and one action button whose label
 * and action follow the download's numeric status. Setup queries the inherited download manager
 * for the current record, and later status callbacks redraw the same views. The button acts on the
 * last status that was drawn, not on a fresh query.
 */
package com.renvozo.downloadui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.downloadui.R;
import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.callback.OnCloseListener;
import com.renvozo.mtcpdownload.ui.widget.BaseDownloadView;

import click.SingleClickListener;

import app.util.DownloadStatusText;

import app.system.android.ResourceUtils;

public class MtdlProgressBar extends BaseDownloadView {
    private TextView titleView;
    private TextView opButton;
    private TextView sizeView, timeView;
    private ProgressBar progressBar;
    /**
     * Holds the last status drawn by updateStatus, or 0 when no record exists. The action button
     * reads it on each click.
     */
    private int status;
    private OnCloseListener closeListener;
    private ImageView cancelButton;

    public MtdlProgressBar(@NonNull Context context) {
        super(context);
        initViews();
    }

    public MtdlProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MtdlProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dlui_item_progress_bar, this, true);
        titleView = contentView.findViewById(R.id.tvNotifyTitle);
        opButton = contentView.findViewById(R.id.btnNotifyOp);
        sizeView = contentView.findViewById(R.id.tvNotifySize);
        progressBar = contentView.findViewById(R.id.pbNotify);
        timeView = contentView.findViewById(R.id.tvNotifyTime);
        cancelButton = contentView.findViewById(R.id.btnDownloadCancel);
    }

    // status codes as reported by AppInfo.getStatus()
    private void handleOperation(int status) {
        // Codes 0, 2, 4 and 5 start or resume a download, 3 pauses, and 6 and 7 install. Any other
        // code does nothing.
        switch (status) {
            case 0:
            case 2:
            case 4:
            case 5:
                mDownloadManager.download(getContext(), mDownloadUrl, mPkgName, mVersionCode, mTitle);
                return;
            case 3:
                mDownloadManager.pause(getContext(), mDownloadUrl);
                // The label switches to paused at once, before any status callback arrives. The
                // next updateStatus overwrites it with the text for the reported code.
                opButton.setText(getResources().getString(R.string.dlui_btn_paused));
                return;
            case 6:
            case 7:
                mDownloadManager.install(getContext(), mDownloadUrl, mPkgName, mVersionCode);
        }
    }

    private void updateStatus(AppInfo appInfo) {
        // A missing record is shown as status 0: blank size and time, an empty bar and the button
        // labelled for 0, so a click starts a download.
        if (appInfo == null) {
            status = 0;
            sizeView.setText("");
            timeView.setText("");
            progressBar.setProgress(0);
            opButton.setText(DownloadStatusText.getStatusText(getContext(), 0));
        } else {
            status = appInfo.getStatus();
            // Codes 3 and 4 show the per-size and remaining-time text, and 6 and 7 show completed
            // on the time line. Any other code blanks both.
            if (appInfo.getStatus() == 3
                || appInfo.getStatus() == 4) {
                sizeView.setText(appInfo.getDownloadPerSize());
                timeView.setText(appInfo.getRemainingTime());
            } else if (appInfo.getStatus() == 6
                || appInfo.getStatus() == 7) {
                sizeView.setText("");
                timeView.setText(ResourceUtils.getString(R.string.dlui_status_completed));
            } else {
                sizeView.setText("");
                timeView.setText("");
            }
            progressBar.setProgress(appInfo.getProgress());
            opButton.setText(DownloadStatusText.getStatusText(getContext(), appInfo.getStatus()));
        }
    }

    @Override
    public void onSetup(String appName, String pkgName, int versionCode, String url) {
        // The title comes from the inherited mTitle field, not from the appName argument.
        titleView.setText(mTitle);
        AppInfo appInfo = mDownloadManager.query(getContext(), appName, pkgName, versionCode, url);
        updateStatus(appInfo);
        // The status field is read at click time, so a status change after setup is acted on
        // without registering the listener again.
        opButton.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                handleOperation(status);
            }
        });
    }

    @Override
    public void onStatusChange(AppInfo info) {
        updateStatus(info);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        // A null listener is ignored, which leaves any earlier listener and the button's
        // visibility as they were.
        if (listener == null) {
            return;
        }
        closeListener = listener;
        // The null check lets a layout without the cancel button still accept the listener, which
        // then never fires.
        if (cancelButton != null) {
            cancelButton.setVisibility(VISIBLE);
            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    closeListener.onClose();
                }
            });

        }
    }
}
