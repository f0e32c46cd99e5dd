package com.renvozo.secret;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the outside request-signing library (its native signer is not served). Signs a
 * request path and its values with the caller's app id: sig is the MD5 hex of path, the values,
 * the time in seconds and the app id, joined in that order.
 */
public class SigEntity {
    public static final String SIG_VERSION = "1.3";

    public String sig;
    public String sigVersion;
    public String sigTime;

    public static SigEntity generatorSig(String path, String[] values, String appId) {
        SigEntity entity = new SigEntity();
        entity.sigVersion = SIG_VERSION;
        entity.sigTime = String.valueOf(System.currentTimeMillis() / 1000);
        StringBuilder text = new StringBuilder(path == null ? "" : path);
        if (values != null) {
            for (String value : values) {
                text.append(value == null ? "" : value);
            }
        }
        text.append(entity.sigTime).append(appId == null ? "" : appId);
        entity.sig = md5(text.toString());
        return entity;
    }

    public static SigEntity generatorSig(String path, String[] values, String appId, Context context) {
        return generatorSig(path, values, appId);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
