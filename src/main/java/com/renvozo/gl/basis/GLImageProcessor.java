package com.renvozo.gl.basis;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;

/**
 * The edits of a GL image view: the original and the results of each step. A step runs its
 * callback in the background on the current image; a replacing step (an automatic effect applied
 * again with other values) runs on the image before the last replacing step and takes its place.
 */
public class GLImageProcessor {

    /** One edit: the result of the input, or null to keep the image. */
    public interface ProcessCallback {
        Bitmap process(Bitmap input);

        void onFinished();
    }

    /** Whether a step can be undone and whether there is an edit to compare with. */
    public interface StateListener {
        void onStateChanged(boolean undoEnabled, boolean contrastEnabled);
    }

    public interface ResultCallback {
        void onResult(Bitmap result);
    }

    private Bitmap origin;
    private final List<Bitmap> steps = new ArrayList<>();
    private boolean lastReplaceable;
    private StateListener stateListener;

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public synchronized void setOrigin(Bitmap bitmap) {
        origin = bitmap;
        steps.clear();
        lastReplaceable = false;
    }

    public synchronized Bitmap getOrigin() {
        return origin;
    }

    public synchronized Bitmap getCurrent() {
        return steps.isEmpty() ? origin : steps.get(steps.size() - 1);
    }

    /** Runs the step in the background; then onShown runs when the image changed. */
    public void process(boolean replace, ProcessCallback callback, Runnable onShown) {
        BackgroundExecutor.execute(() -> {
            Bitmap input;
            synchronized (this) {
                boolean replacing = replace && lastReplaceable && !steps.isEmpty();
                input = replacing ? (steps.size() > 1 ? steps.get(steps.size() - 2) : origin) : getCurrent();
            }
            Bitmap result = input == null ? null : callback.process(input);
            if (result != null) {
                synchronized (this) {
                    if (replace && lastReplaceable && !steps.isEmpty()) {
                        steps.set(steps.size() - 1, result);
                    } else {
                        steps.add(result);
                    }
                    lastReplaceable = replace;
                }
                onShown.run();
                notifyState();
            }
            callback.onFinished();
        });
    }

    /** Drops every edit: the original shows again. */
    public void clear() {
        synchronized (this) {
            steps.clear();
            lastReplaceable = false;
        }
        notifyState();
    }

    private void notifyState() {
        boolean edited;
        synchronized (this) {
            edited = !steps.isEmpty();
        }
        if (stateListener != null) {
            stateListener.onStateChanged(edited, edited);
        }
    }
}
