/*
 * Listener interface with one no-argument onResult method, passing no data.
 */
package com.renvozo.app.meitucamera.multipictures;

public interface ProcessCallback {
    void onResult();
}
