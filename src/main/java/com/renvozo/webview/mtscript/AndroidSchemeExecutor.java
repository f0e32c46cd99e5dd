package com.renvozo.webview.mtscript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.utils.Utils;

import java.net.URISyntaxException;

/**
 * The Android schemes a page may open: intent:// URLs, and tel:, mailto:, sms: and geo: actions.
 */
public class AndroidSchemeExecutor {
    private static final String TAG = "AndroidSchemeExecutor";

    /** The intent of an intent:// URL, else null. */
    public static Intent parseIntent(Context context, String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("intent:")) {
            return null;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        } catch (URISyntaxException e) {
            Utils.w(TAG, "bad intent url " + url);
            return null;
        }
    }

    /** Opens tel:, mailto:, sms: and geo: URLs in their apps; true when the URL was one of them. */
    public static boolean handleActionScheme(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        String action;
        if ("tel".equals(scheme)) {
            action = Intent.ACTION_DIAL;
        } else if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
            action = Intent.ACTION_SENDTO;
        } else if ("geo".equals(scheme)) {
            action = Intent.ACTION_VIEW;
        } else {
            return false;
        }
        try {
            context.startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Utils.w(TAG, "no app for " + url);
        }
        return true;
    }

    /** A view intent for any other URL. */
    public static Intent parseActionViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }
}
