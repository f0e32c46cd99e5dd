/*
 * Turns a numeric download status into the localized text for a download button.
 */
package app.util;

import android.content.Context;

import androidx.annotation.NonNull;

import app.system.android.ResourceUtils;

import com.renvozo.downloadui.R;

/**
 * 下载状态对应文字
 */
public class DownloadStatusText {

    /**
     * Maps 1 to connecting, 2 connect error, 3 downloading, 4 paused, 5 download error, 6 complete
     * and 7 installed. Any other value, such as 0 or -1, gives the not-downloaded text.
     */
    public static String getStatusText(@NonNull Context context, int downloadStatus) {
        int resourceId;
        switch (downloadStatus) {
            case 1:
                resourceId = R.string.dlui_btn_connecting;
                break;
            case 2:
                resourceId = R.string.dlui_btn_connect_error;
                break;
            case 3:
                resourceId = R.string.dlui_btn_downloading;
                break;
            case 4:
                resourceId = R.string.dlui_btn_paused;
                break;
            case 5:
                resourceId = R.string.dlui_btn_download_error;
                break;
            case 6:
                resourceId = R.string.dlui_btn_complete;
                break;
            case 7:
                resourceId = R.string.dlui_btn_installed;
                break;
            default:
                resourceId = R.string.dlui_btn_not_download;
                break;
        }
        return getString(context, resourceId);
    }

    /**
     * The context argument is unused; the text comes from ResourceUtils.getString.
     */
    public static String getString(Context context, int id) {
        return ResourceUtils.getString(id);
    }
}
