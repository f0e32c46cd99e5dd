/*
 * Locates an installed Weibo client that can serve SDK requests. findAppInfo queries the services
 * that answer the sdkidentity intent. For each candidate, readAppInfo opens that package's
 * weibo_for_sdk.json asset, requires the asset to be non-empty and the package to pass
 * PackageSignatureChecker, and then builds a WbAppInfo from the JSON. The singleton keeps the
 * application context and stores the latest lookup in appInfo, which loadAppInfo refreshes under
 * the instance lock.
 */
package app.auth.signature;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.WbAppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

import app.auth.util.SdkLog;

public class WbAppInfoProvider {

    private static final String TAG = "uv.b";
    /**
     * Lazily created singleton; once it exists, later getInstance calls ignore their context
     * argument.
     */
    private static WbAppInfoProvider instance;
    private Context context;
    private WbAppInfo appInfo;

    private WbAppInfoProvider(Context context){
        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton does not hold on to whichever component first asked for it.
        this.context = context.getApplicationContext();
    }

    public synchronized static WbAppInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WbAppInfoProvider(context);
        }
        return instance;
    }

    /**
     * Returns null for an empty package name, a missing or empty asset, a failed signature check,
     * or any exception while reading or parsing. In the exception case the message is logged.
     */
    private static WbAppInfo readAppInfo(Context content, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        } else {
            InputStream inputStream = null;
            try {
                Context context = content.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                byte[] buffer = new byte[1024 * 4];
                inputStream = context.getAssets().open("weibo_for_sdk.json");
                StringBuffer sb = new StringBuffer();
                int x = 0;
                // Reads the asset in 4096-byte chunks until read returns -1, appending each chunk
                // as text.
                while ((x = inputStream.read(buffer, 0, 1024 *4)) != -1) {
                    sb.append(new String(buffer, 0, x));
                }
                // An empty file or a package that fails the signature check is rejected before any
                // JSON parsing takes place.
                if (TextUtils.isEmpty(String.valueOf(sb))
                        || !PackageSignatureChecker.isPackageSigned(content, packageName)) {
                    return null;
                }
                JSONObject jsonObject = new JSONObject(String.valueOf(sb));
                // When the keys are absent, support_api defaults to -1 and authActivityName
                // defaults to com.sina.weibo.SSOActivity.
                int version = jsonObject.optInt("support_api", -1);
                WbAppInfo albumInfo = new WbAppInfo();
                albumInfo.setPackageName(packageName);
                albumInfo.setSupportVersion(version);
                albumInfo.setAuthActivityName(jsonObject.optString("authActivityName", "com.sina.weibo.SSOActivity"));
                return albumInfo;
            } catch (Exception e) {
                SdkLog.error(TAG, e.getMessage());
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Walks every matching service and skips entries that lack service info, application info or a
     * package name. A later valid entry replaces an earlier one, but the loop stops at
     * com.sina.weibo or com.sina.weibog3. Example: for [X valid, com.sina.weibo invalid, Y valid]
     * the loop keeps X, breaks at the Weibo entry, and never reaches Y, so X is returned.
     */
    private static WbAppInfo findAppInfo(Context context) {
        Intent intent = new Intent("com.sina.weibo.action.sdkidentity");
        intent.addCategory("android.intent.category.DEFAULT");
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, 0);
        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
            WbAppInfo retVal = null;
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.serviceInfo == null || resolveInfo.serviceInfo.applicationInfo == null
                        || TextUtils.isEmpty(resolveInfo.serviceInfo.packageName)) {
                    continue;
                }
                String packageName = resolveInfo.serviceInfo.packageName;
                WbAppInfo albumInfo = readAppInfo(context, packageName);
                if (albumInfo != null) {
                    retVal = albumInfo;
                }
                if ("com.sina.weibo".equals(packageName) || "com.sina.weibog3".equals(packageName)) {
                    break;
                }
            }
            // Null when no candidate produced a WbAppInfo.
            return retVal;
        } else {
            return null;
        }
    }

    /**
     * Static entry point that returns the result of findAppInfo, which is null when no usable
     * client is installed.
     */
    public static WbAppInfo findWeiboApp(Context mContext) {
        WbAppInfo mAlbumInfo = findAppInfo(mContext);
        if (mAlbumInfo != null) {
            return mAlbumInfo;
        }
        return null;
    }

    /**
     * Re-runs the full lookup on every call instead of reusing the stored appInfo, so a client
     * installed or removed since the last call is noticed. Being synchronized, it serialises
     * concurrent lookups on the shared instance.
     */
    public synchronized WbAppInfo loadAppInfo() {
        this.appInfo = findWeiboApp(this.context);
        return appInfo;
    }

}
