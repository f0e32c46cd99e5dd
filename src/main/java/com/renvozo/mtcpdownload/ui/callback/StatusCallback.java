package com.renvozo.mtcpdownload.ui.callback;

import com.renvozo.mtcpdownload.entity.AppInfo;

/** Told each time a download's status or progress changes. */
public interface StatusCallback {
    void onStatusChange(AppInfo info);
}
