/*
 * A plain holder with no checks: each field stays null or 0 until it is set, and the expiry is
 * kept as text whichever setter is used.
 */
package com.renvozo.library.account.open;

/**
 * A third-party platform's sign-in result, handed to the account server to log in or bind.
 */
public class PlatformToken {
    private String accessToken;
    private String expiresIn;
    private String refreshToken;
    /**
     * 0 until setYyUid is called.
     */
    private long yyUid;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * Stores the number as decimal text, e.g. 7200 becomes "7200", so getExpiresIn returns a
     * String whichever setter was used.
     */
    public void setExpiresIn(long expiresIn) {
        this.expiresIn = String.valueOf(expiresIn);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getYyUid() {
        return yyUid;
    }

    public void setYyUid(long yyUid) {
        this.yyUid = yyUid;
    }
}
