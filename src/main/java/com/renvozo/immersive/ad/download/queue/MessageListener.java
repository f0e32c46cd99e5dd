/*
 * Declares three showMessage overloads taking text, text plus int, or resource id plus content.
 */
package com.renvozo.immersive.ad.download.queue;

public interface MessageListener {

    void showMessage(String message);

    void showMessage(String text, int lengh);

    void showMessage(int resid, CharSequence content);
}
