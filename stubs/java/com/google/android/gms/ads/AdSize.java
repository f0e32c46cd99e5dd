package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central). Ad networks are not
 * rebuilt here: every request ends with no fill, so the app's own ad code runs its fallback path.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
