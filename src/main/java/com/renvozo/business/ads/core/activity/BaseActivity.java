/*
 * Base Android activity that, on creation, takes over the data held by the shared SessionManager
 * and then runs the view and data setup hooks in that order, and on destroy empties and drops that
 * data. The remaining lifecycle overrides only call the platform method and, when debug logging is
 * on, log the event.
 */
package com.renvozo.business.ads.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import logging.Logger2;
import common.SessionManager;

public abstract class BaseActivity extends Activity {

    private static final boolean DEBUG = Logger2.DEBUG;

    protected Bundle sessionData;

    /**
     * Takes the pending session data and clears it in SessionManager, so a later activity will not
     * receive it again. The cast requires the stored value to be a Bundle or null, and null
     * becomes Bundle.EMPTY, so sessionData is non-null after this call.
     */
    protected void loadSession() {
        sessionData = (Bundle) SessionManager.getInstance().getSessionData();
        if (sessionData == null) {
            sessionData = Bundle.EMPTY;
        }
        SessionManager.getInstance().clearSession();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onAttachedToWindow");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onCreate");
        // Runs before initViews and initData so subclasses overriding those hooks can already read
        // sessionData.
        loadSession();
        initViews();
        initData();

    }

    public void initViews() {
    }

    public void initData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionData != null) {
            sessionData.clear();
            sessionData = null;
        }
        if (DEBUG) Logger2.debug("MtbBaseActivity", "detach");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onDetachedFromWindow");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) Logger2.debug("MtbBaseActivity", "onStop");
    }
}
