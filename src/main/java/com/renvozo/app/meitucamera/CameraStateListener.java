/*
 * Callback interface that reports a camera state change as one boolean flag.
 */
package com.renvozo.app.meitucamera;

public interface CameraStateListener {

    void onStateChanged(boolean imBeauty);

}
