/*
 * A lazily created singleton holding two volatile fields, a shown flag and a bitmap, which the
 * guide dialog updates through package-private setters.
 */
package com.renvozo.guide;

import android.graphics.Bitmap;

public class GuideManager {

    private static volatile GuideManager instance;

    private GuideManager() {
    }

    public static GuideManager getInstance() {
        if (instance == null) {
            synchronized (GuideManager.class) {
                // This second check runs under the lock and stops two racing threads from each
                // creating an instance.
                if (instance == null) {
                    instance = new GuideManager();
                }
            }
        }
        return instance;
    }

    //弹窗显示一次后置为true
    private volatile boolean shown;
    private volatile Bitmap bitmap;

    void setShown(boolean shown) {
        this.shown = shown;
    }

    void clearBitmap() {
        this.bitmap = null;
    }
}
