/*
 * Stand-in for the video engine's Android backend (the engine is not part of this build): keeps
 * immersive mode on when the system bars come back.
 */
package com.renvozo.mtmvcore.backend.android;

import android.view.View;

public class AndroidVisibilityListener {

    public void createListener(final AndroidApplicationBase application) {
        View rootView = application.getApplicationWindow().getDecorView();
        rootView.setOnSystemUiVisibilityChangeListener(visibility -> application.getHandler().post(() -> application.useImmersiveMode(true)));
    }
}
