/*
 * Decides whether an installed package carries one expected signing certificate. It reads the
 * package's signatures through PackageManager, hashes each with Md5Util.hexDigest and compares the
 * hex string with a fixed value. An empty package name, an unknown package or no matching
 * signature all yield false.
 */
package app.auth.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import app.auth.util.Md5Util;
import app.auth.util.SdkLog;

public class PackageSignatureChecker {

    private static final String TAG = "uv.a";

    /**
     * Returns true at the first signature whose digest equals expect. A null array or a null
     * expect gives false without hashing anything.
     */
    private static boolean matchesSignature(Signature[] signatureArr, String expect) {
        if (signatureArr != null && expect != null) {
            for (Signature signature : signatureArr) {
                String cert = Md5Util.hexDigest(signature.toByteArray());
                if (expect.equals(cert)) {
                    SdkLog.debug(TAG, "check pass");
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPackageSigned(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; without it the signatures field of
            // PackageInfo is not filled in and the check could never pass.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 64);
            return matchesSignature(packageInfo.signatures, "18da2bf10352443a00a5e046d9fca6bd");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
