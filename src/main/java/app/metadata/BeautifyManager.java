/*
 * Entry point for beautify requests: a process-wide singleton whose concrete type is always
 * LocalBeautifyManager. A config must be supplied through setConfig before beautify or createTask
 * do useful work.
 */
package app.metadata;

import androidx.annotation.Nullable;

import app.beautify.task.BaseTask;
import app.beautify.task.BeautifyBindTask;
import app.beautify.task.BeautifyListQueryTask;
import common.ApiUrls;
import stats.ActionRecorder;

/**
 * 美化任务管理器
 *
 */
public abstract class BeautifyManager
{
    protected BeautifyConfig config;

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile BeautifyManager instance;

    public static BeautifyManager getInstance()
    {
        if (instance == null) {
            synchronized (BeautifyManager.class) {
                if (instance == null) {
                    instance = new LocalBeautifyManager();
                }
            }
        }
        return instance;
    }

    public static BeautifyListQueryTask createResult(int code, @Nullable String message) {
        return new BeautifyListQueryTask(code, message);
    }

    public static ActionRecorder createFileInfo(String path) {
        return ActionRecorder.getRecorder(path);
    }

    public BeautifyBindTask createTask(int code, String type) {
        // Returns null until setConfig has supplied a config.
        if (config == null) {
            return null;
        }
        return new BeautifyBindTask(code, type);
    }


    public abstract BaseTask beautify(BeautifyTask task, @Nullable BeautifyCallback callback);

    public BeautifyConfig getConfig()
    {
        return config;
    }

    public abstract void release();

    public void setConfig(BeautifyConfig config)
    {
        // ApiUrls is initialised on every setConfig call, before the new config becomes visible.
        ApiUrls.init();
        this.config = config;
    }

}
