/*
 * Hosts the splash ad in an activity with an empty placeholder content view. The activity hands
 * itself to ActivityPresenterController and ignores back presses while that controller blocks
 * back.
 */
package com.renvozo.business.ads.core.feature.openscreen.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.utils.OrientationUtils;

import controller.ActivityPresenterController;

import util.UIUtils;

public class OpenScreenAdvertiseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied only on API 26, before super.onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            OrientationUtils.fixOrientation(this);
        }

        // The fade transition is set before the activity is created, matching the one used when it
        // finishes.
        overridePendingTransition(R.anim.mtb_fade_in_quick, R.anim.mtb_fade_out_quick);
        super.onCreate(savedInstanceState);
        UIUtils.setTranslucentStatus(getWindow());

        View viewStub = new View(this);
        setContentView(viewStub);

        ActivityPresenterController.getInstance().attach(this, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ActivityPresenterController.getInstance().isBackBlocked()) {
                // Returning true consumes the back key, so the activity is not finished while back
                // is blocked.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
