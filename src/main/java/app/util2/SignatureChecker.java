/*
 * Reads the app's own signing certificates and compares their digests against one stored value.
 * Both methods digest each signature's bytes with DigestUtils and join the results in array order,
 * so a multi-signature app yields one concatenated string. getSignatureHash returns that string
 * for the running package, or null when the context, package info or signatures are missing.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureChecker {

    private static final String RIGHT_SIGNATURE = "8e1d5ad9ea79e1b3068afa19c8e07ebe";//签名摘要值

    /**
     * 获取签名信息(摘要以后的)
     * @param context Context
     * @return 签名信息字符串
     */
    public static String getSignatureHash(Context context) {
        if (context == null) {
            return null;
        }
        String appSignatureHash = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }
        // A missing package leaves packageInfo null after the exception is swallowed, so the
        // method returns null here.
        if (packageInfo == null) {
            return null;
        }

        Signature[] signatures = packageInfo.signatures;
        if (signatures != null && signatures.length > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < signatures.length; i++) {
                buffer.append(DigestUtils.digest(signatures[i].toByteArray()));
            }
            appSignatureHash = buffer.toString();
        }

        return appSignatureHash;
    }

    /**
     * 校验签名
     * @param context Context
     * @param signatures 需要校验的签名信息
     * @param needCheckSignature 是否需要校验签名
     * @return 返回签名验证是否通过
     */
    public static boolean verifySignature(Context context, Signature[] signatures, boolean needCheckSignature) {
        // With needCheckSignature false, every input passes. Otherwise null or empty signatures
        // fail, and the joined digest must equal RIGHT_SIGNATURE exactly, so the order and count
        // of signatures matter.
        if (!needCheckSignature) {
            return true;
        }

        boolean bValided = false;
        if (signatures != null && signatures.length > 0) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < signatures.length; i++) {
                buffer.append(DigestUtils.digest(signatures[i].toByteArray()));
            }

            if (RIGHT_SIGNATURE.equals(buffer.toString())) {
                bValided = true;
            }
        }

        return bValided;
    }

}
