/*
 * Base class for views that each show one app download and follow its status. setup stores the
 * URL, package, version code and title, then hands them to the subclass through onSetup. bind
 * registers the view in the shared StatusRegistry under the stored URL, so its onStatusChange
 * hears of changes, and release removes it under the same URL. setup must therefore run before
 * bind and release, because both registry calls use mDownloadUrl as the key.
 */
package com.renvozo.mtcpdownload.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtcpdownload.ui.StatusRegistry;
import com.renvozo.mtcpdownload.ui.callback.StatusCallback;

/**
 * A view that shows one app download: setup names the download, bind starts listening to its
 * status changes, release stops.
 */
public abstract class BaseDownloadView extends FrameLayout implements StatusCallback {
    protected DownloadManager mDownloadManager;
    protected String mDownloadUrl;
    protected String mPkgName;
    protected int mVersionCode;
    protected String mTitle;

    public BaseDownloadView(@NonNull Context context) {
        this(context, null);
    }

    public BaseDownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Looked up once, when the view is built, with the context the view was built with.
        mDownloadManager = DownloadManager.getInstance(context);
    }

    public void setup(String url, String pkgName, int versionCode, String title) {
        mDownloadUrl = url;
        mPkgName = pkgName;
        mVersionCode = versionCode;
        mTitle = title;
        onSetup(url, pkgName, versionCode, title);
    }

    /** Called with setup's values, the URL first. */
    public abstract void onSetup(String url, String pkgName, int versionCode, String title);

    public void bind(Context context) {
        // Registers under whatever URL setup stored last; the context argument is not used here.
        StatusRegistry.getInstance().addListener(mDownloadUrl, this);
    }

    public void release() {
        StatusRegistry.getInstance().removeListener(mDownloadUrl, this);
    }
}
