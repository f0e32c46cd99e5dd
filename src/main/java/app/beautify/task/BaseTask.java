package app.beautify.task;

import logging.Logger2;
import stats.StatisticsParams;

/**
 * Base task which support cancel operation
 */

public abstract class BaseTask<T> {
    /**
     * Volatile because cancel may be called from a thread other than the one running execute.
     */
    private volatile boolean cancelled = false;
    protected StatisticsParams callback;

    /**
     * operation after canceled.
     */
    protected abstract void onCancel();

    /**
     * do current task in background.
     * @param params param of task.
     */
    protected abstract T doInBackground(Object... params);

    /**
     * cancel current task. use {@link #onCancel()} do operation
     */
    public void cancel() {
        // onCancel runs at most once per task.
        if (isCancelled()) return;
        // Set before onCancel, so code woken by onCancel already sees isCancelled as true.
        cancelled = true;
        onCancel();
        Logger2.log("task " + getClass().getSimpleName() + " canceled !");
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * execute current task and return task result.
     * @param params task params.
     * @return current task result, or null if the task is already canceled.
     */
    public T execute(Object... params) {
        long start = System.currentTimeMillis();
        // No timing is recorded for a task cancelled before it starts.
        if (isCancelled()) return null;
        T result = doInBackground(params);
        long len = System.currentTimeMillis() - start;

        // statistics
        if (callback != null) {
            // The duration is narrowed to int milliseconds and keyed by the concrete task class.
            callback.putByType(getClass(), (int) len);
        }
        if (Logger2.isEnabled()) {
            Logger2.log("task " + getClass().getSimpleName() + " run :" + len + "ms");
        }
        return result;
    }

    public void setCallback(StatisticsParams callback) {
        this.callback = callback;
    }
}
