package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central). Ad networks are not
 * rebuilt here: every request ends with no fill, so the app's own ad code runs its fallback path.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
