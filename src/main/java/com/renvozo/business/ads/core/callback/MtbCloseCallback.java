/*
 * Receives a close click together with the View that was clicked.
 */
package com.renvozo.business.ads.core.callback;

import android.view.View;

public interface MtbCloseCallback {
    void onCloseClick(View view);
}
