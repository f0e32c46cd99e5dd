package com.renvozo.library.eva;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks that the channel payload of the APK signing block belongs to this build: its sign is
 * the HMAC-SHA256 of the payload, keyed with the SHA-256 fingerprint of the app's certificate.
 */
final class ProfileBackgroundManager {

    static boolean verifySignature(String data, byte[] sign, byte[] fingerprint) {
        if (data == null || sign == null || fingerprint == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(fingerprint, "HmacSHA256"));
            return MessageDigest.isEqual(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), sign);
        } catch (Exception e) {
            return false;
        }
    }

    /** SHA-256 of the app's first signing certificate, or null when it can't be read. */
    @SuppressWarnings("deprecation")
    static byte[] getCertFingerprint(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
