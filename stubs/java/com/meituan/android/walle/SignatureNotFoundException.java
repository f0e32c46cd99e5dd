package com.meituan.android.walle;

/**
 * Stand-in for the channel-payload library's exception (the library is not served by Maven
 * Central): the APK has no signing block.
 */
public class SignatureNotFoundException extends Exception {
    public SignatureNotFoundException(String message) {
        super(message);
    }
}
