/*
 * Maps a command URL's host to one of six common commands, each built with the activity, web view
 * and URL; only the login command also receives the fragment. An unknown or missing host gives
 * null, so other generators for the same scheme may take the URL. None of these commands is given
 * the listener.
 */
package com.renvozo.mtcpweb.jsbridge.generator;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.ApplyForPermissionCommand;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.LinkCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.LocationCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.LoginWebCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.OpenAlbumCommand;
import com.renvozo.mtcpweb.jsbridge.command.common.OpenCameraCommand;
import com.renvozo.webview.core.CommonWebView;

/** The common commands: link, location, login, openPhotoLibrary, openCamera, applyForPermission. */
public class CommonCommandGenerator implements ICommandGenerator {

    @Nullable
    @Override
    public JavascriptCommand generateCommand(@NonNull Activity activity, @NonNull Fragment fragment,
                                             @NonNull CommonWebView webView, @NonNull Uri uri,
                                             @NonNull OnJsExecuteListener listener) {
        String host = uri.getHost();
        // A switch on a null String throws NullPointerException, so a URL without a host is turned
        // away first.
        if (host == null) {
            return null;
        }
        switch (host) {
            case "link":
                return new LinkCommand(activity, webView, uri);
            case "location":
                return new LocationCommand(activity, webView, uri);
            case "login":
                // The only command here built with the fragment as well.
                return new LoginWebCommand(activity, fragment, webView, uri);
            case "openPhotoLibrary":
                return new OpenAlbumCommand(activity, webView, uri);
            case "openCamera":
                return new OpenCameraCommand(activity, webView, uri);
            case "applyForPermission":
                // Its result comes back through the web activity, which forwards it to the
                // command's onRequestPermissionsResult.
                return new ApplyForPermissionCommand(activity, webView, uri);
            default:
                return null;
        }
    }
}
