/*
 * Runs the page's applyForPermission command. It reads the requested permission names from the
 * page's params and keeps those the app still lacks. If none are lacking, it answers at once.
 * Otherwise it hands itself to the hosting WebViewActivity or MultiWebActivity, so the activity
 * can forward the system's result to onRequestPermissionsResult, and then asks the system. Each
 * answer goes back under this command's handler code.
 */
package com.renvozo.mtcpweb.jsbridge.command;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.renvozo.mtcpweb.MultiWebActivity;
import com.renvozo.mtcpweb.WebViewActivity;
import com.renvozo.mtcpweb.util.PermissionUtil;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The page asks for Android permissions: those not yet granted are requested, and the page gets
 * {granted:true} when all of them are granted, else {granted:false}. The web activity hands the
 * request's result back through onRequestPermissionsResult.
 */
public class ApplyForPermissionCommand extends JavascriptCommand {

    /**
     * Checked in onRequestPermissionsResult, so results of other permission requests are ignored.
     */
    public static final int REQUEST_CODE = 1682;

    public ApplyForPermissionCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                List<String> lacking = new ArrayList<>();
                // A missing permissions array counts as nothing to ask, so the page is told
                // granted:true at once.
                if (model.permissions != null) {
                    for (String permission : model.permissions) {
                        if (PermissionUtil.lackPermission(mActivity, permission)) {
                            lacking.add(permission);
                        }
                    }
                }
                if (lacking.isEmpty()) {
                    answer(true);
                    return;
                }
                // Only these two activity types are given the command to hold for the result.
                if (mActivity instanceof WebViewActivity) {
                    ((WebViewActivity) mActivity).setCommand(ApplyForPermissionCommand.this);
                } else if (mActivity instanceof MultiWebActivity) {
                    ((MultiWebActivity) mActivity).setCommand(ApplyForPermissionCommand.this);
                }
                // Only the lacking permissions are asked for, so the result covers just those.
                ActivityCompat.requestPermissions(mActivity, lacking.toArray(new String[0]), REQUEST_CODE);
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Empty results count as not granted. Otherwise every entry must be PERMISSION_GRANTED:
        // results [GRANTED, DENIED] give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        answer(granted);
    }

    private void answer(boolean granted) {
        HashMap<String, String> params = new HashMap<>(1);
        // The value is the literal true or false, which createPostMessageScript writes unquoted,
        // as {granted:true}.
        params.put("granted", String.valueOf(granted));
        load(getJsPostMessage(params));
    }

    public static class Model implements UnProguard {
        public String[] permissions;
    }
}
