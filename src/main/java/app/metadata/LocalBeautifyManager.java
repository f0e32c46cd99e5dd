/*
 * Runs beautify tasks on a shared thread pool and tracks them by image key, so the same image
 * cannot be processed twice at once. beautify validates the request, registers a
 * BeautifyUploadTask and queues it, and the worker removes that entry once execute returns.
 * release clears the cache directory and cancels pending work in the background.
 */
package app.metadata;

import androidx.annotation.Nullable;

import app.beautify.task.BaseTask;
import app.beautify.task.BeautifyUploadTask;
import app.beautify.task.PicHandleTask;
import apm.util.ThreadPoolUtil;
import logging.Logger2;
import util.FileUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Local实现
 *
 */
public class LocalBeautifyManager extends BeautifyManager
{

    /**
     * Maps each image key to its latest task; every access is synchronized on the map itself.
     */
    private final HashMap<String, BaseTask> tasks = new HashMap<>();

    /**
     * The checks run in this order: config, then effect, then duplicate. The first failure is
     * reported once through the callback, and the later checks are skipped.
     */
    private boolean validateTask(BeautifyTask task, BeautifyCallback callback) {
        if (config == null) {
            if (callback != null) {
                callback.onResult(new BeautifyResult(10000,
                        "config is null !"));
            }
            return false;
        }
        if (task.getConfig() == null) {
            if (callback != null) {
                callback.onResult(new BeautifyResult(10000,
                        "beautify bean is null!"));
            }
            return false;
        }
        if (isRunning(task.getKey())) {
            if (callback != null) {
                callback.onResult(new BeautifyResult(10001,
                        "task already exists !"));
            }
            return false;
        }
        return true;
    }

    private boolean isRunning(String key) {
        synchronized (tasks) {
            BaseTask task = tasks.get(key);
            // A cancelled entry does not block, so the same key may be submitted again, and
            // putTask replaces the old entry.
            return task != null && !task.isCancelled();
        }
    }

    private void putTask(String key, BaseTask task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.put(key, task);
            }
        }
    }

    private void removeTask(String key, BaseTask task) {
        synchronized (tasks) {
            BaseTask running = tasks.get(key);
            if (running == null) {
                return;
            }
            // Removes the entry only when the mapped task is this one, so an older run that
            // finishes late cannot evict a newer task for the same key.
            if (running.equals(task)) {
                tasks.remove(key);
            }
        }
    }

    @Override
    public void release(){
        if (config == null) {
            Logger2.warn("config is null !");
            return;
        }
        // Read on the calling thread, so the background job uses the directory that is current at
        // release time.
        final String cacheDir = config.getCacheDir();
        ThreadPoolUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean clear = FileUtils.delete(new File(cacheDir), false, true);
                PicHandleTask.cancelPending();
                Logger2.debug("clearCache " + clear);
            }
        });
    }

    @Override
    public BaseTask beautify(BeautifyTask task, @Nullable BeautifyCallback callback) {
        if (!validateTask(task, callback)) {
            return null;
        }
        BeautifyUploadTask beautifyTask = new BeautifyUploadTask(config, task, callback);
        // Registered before queueing, so a second call for the same key is rejected even if this
        // task has not started yet.
        putTask(task.getKey(), beautifyTask);
        ThreadPoolUtil.execute(new TaskRunnable(beautifyTask, task));
        // Returned at once; the result arrives later through the callback.
        return beautifyTask;
    }

    private class TaskRunnable implements Runnable {
        private BeautifyUploadTask uploadTask;
        private BeautifyTask task;

        public TaskRunnable(BeautifyUploadTask beautifyTask, BeautifyTask task) {
            this.uploadTask = beautifyTask;
            this.task = task;
        }

        @Override
        public void run() {
            Boolean result = uploadTask.execute();
            // A null result is logged as false.
            Logger2.debug("Beautify Result : " + (result != null && result));
            removeTask(task.getKey(), uploadTask);
        }
    }
}
