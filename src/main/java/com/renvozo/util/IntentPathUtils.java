/*
 * Turns an image-carrying Intent into a readable local file path, or null. The action decides
 * where the Uri is read from. The Uri is then resolved to a path, and if no valid file is found,
 * its content is copied into a fixed file under the template directory.
 */
package com.renvozo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.mtxx.global.config.AppPaths;
import files.FileUtils;
import util.UriPathResolver;

import java.io.File;

public class IntentPathUtils {

    public static String getImagePathFromIntent(Context context, Intent intent) {

        String action = intent.getAction();
        Uri uriData = null;
        String imagePath = null;
        String localPath = null;

        // VIEW and the edit actions carry the Uri as data, while SEND and two custom actions carry
        // it in EXTRA_STREAM. Any other action leaves the Uri null, and the method returns null.
        if (Intent.ACTION_VIEW.equals(action)) {
            uriData = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action) || "com.renvozo.intent.action.IMGMainActivity".equals(action) ||
                "com.xiaomi.intent.action.BEAUTY".equals(action)) {
            uriData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_EDIT.equals(action) || "com.renvozo.intent.action.EDIT".equals(action) ||
                "com.renvozo.intent.action.MEIHUA".equals(action) || "com.renvozo.intent.action.MEIRONG".equals(action)) {
            uriData = intent.getData();
        }

        if (uriData != null) {
            boolean hasFile = false;
            try {
                localPath = UriPathResolver.resolvePath(context, uriData);
                if (localPath == null && uriData.getScheme().equals("file")) {
                    localPath = uriData.getPath();
                }

                hasFile = localPath != null && FileUtils.isValidFile(localPath);
                if (!hasFile) {
                    // The file name is fixed, so each copy overwrites the one before it.
                    localPath = AppPaths.getTemplateDirectory() + "/uri.bmp";
                    hasFile = UriFileCopier.copyUriToFile(context, uriData, localPath);
                }
            } catch (Throwable ignore) {
                // hasFile is still false whenever something throws here, including a Uri with no
                // scheme, so the method returns null after printing the trace.
                ignore.printStackTrace();
            }
            if (hasFile && new File(localPath).exists()) {
                imagePath = localPath;
            }
        }

        return imagePath;
    }

}
