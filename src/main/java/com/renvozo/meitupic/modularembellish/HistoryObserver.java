/*
 * Forwards the cutout history channel's events to CutoutHistoryManager. A state change refreshes
 * the undo and redo buttons' selected state. An undo or redo event stores the action as pending
 * and notifies the manager's callback without applying it.
 */
package com.renvozo.meitupic.modularembellish;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.modularembellish.beans.CutoutAction;
import com.renvozo.util.ActionChannel;

class HistoryObserver extends ActionChannel<CutoutAction>.Observer {
    final CutoutHistoryManager manager;

    HistoryObserver(CutoutHistoryManager manager, ActionChannel<CutoutAction> channel) {
        // Observer is an inner class of ActionChannel, so this qualified super call binds the
        // observer to the given channel instance.
        channel.super();
        this.manager = manager;
    }

    @Override
    public void onStateChanged(boolean rollback, boolean backRoll, boolean ignore) {
        manager.undoButton.setSelected(manager.history.canUndo());
        manager.redoButton.setSelected(manager.history.canRedo());
    }

    @Override
    public void onPushed(@NonNull CutoutAction item) {
        super.onPushed(item);
    }

    @Override
    public void onRedo(@NonNull CutoutAction item) {
        manager.pendingRedo = item;
        manager.callback.onChanged(manager.pendingRedo);
    }

    @Override
    public void onUndo(@NonNull CutoutAction item) {
        manager.pendingUndo = item;
        manager.callback.onChanged(manager.pendingUndo);
    }
}
