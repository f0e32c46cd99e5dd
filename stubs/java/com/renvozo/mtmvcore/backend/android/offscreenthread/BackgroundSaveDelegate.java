/*
 * Stand-in for the video engine's offscreen backend (the engine is not part of this build): a
 * save that goes on while the app is in the background. prepareSave(true) arms it; the player's
 * save events then reach the status listeners on the main thread, and a save that ends or is
 * canceled disarms it.
 */
package com.renvozo.mtmvcore.backend.android.offscreenthread;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.mtmvcore.application.MTMVPlayer;

import java.util.ArrayList;
import java.util.List;

public class BackgroundSaveDelegate {
    private final Handler offscreenHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IBackgroundSaveStatusListener> listeners = new ArrayList<>();
    private Application app;
    private IApplicationBackgroundSaveListener saveListener;
    private MTMVPlayer player;
    private boolean backgroundSaving;

    public BackgroundSaveDelegate(Handler offscreenHandler, Looper offscreenLooper) {
        this.offscreenHandler = offscreenHandler;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public void setApplicationBackgroundSaveListener(IApplicationBackgroundSaveListener listener) {
        saveListener = listener;
    }

    public void setMtmvPlayer(MTMVPlayer player) {
        this.player = player;
    }

    public synchronized void prepareSave(boolean enable) {
        backgroundSaving = enable;
    }

    public synchronized boolean isBackgroundSaving() {
        return backgroundSaving;
    }

    public void addSavedStatusListener(IBackgroundSaveStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSavedStatusListener(IBackgroundSaveStatusListener listener) {
        listeners.remove(listener);
    }

    public void onSaveBegan(MTMVPlayer player) {
        mainHandler.post(() -> {
            for (IBackgroundSaveStatusListener l : new ArrayList<>(listeners)) {
                l.onBackgroundSaveBegan();
            }
        });
    }

    public void onSaveCanceled(MTMVPlayer player) {
        prepareSave(false);
        mainHandler.post(() -> {
            for (IBackgroundSaveStatusListener l : new ArrayList<>(listeners)) {
                l.onBackgroundSaveCanceled();
            }
        });
    }

    public void onSaveEnded(MTMVPlayer player) {
        prepareSave(false);
        mainHandler.post(() -> {
            for (IBackgroundSaveStatusListener l : new ArrayList<>(listeners)) {
                l.onBackgroundSaveEnded();
            }
        });
    }

    public void onDestroyAllResources() {
        prepareSave(false);
        listeners.clear();
        offscreenHandler.removeCallbacksAndMessages(null);
        player = null;
    }
}
