/*
 * Runs a fixed array of AbsTask objects one after another, each starting only when the previous
 * one reports completion. The constructor hands every task the activity and this flow as listener,
 * and start launches index 0. Each task callback is replayed on the UI thread, where
 * onTaskFinished advances currentIndex and starts the next task. Status and interrupt callbacks
 * set currentIndex to -1, which halts the chain, and forward to FlowCallback. Callbacks that
 * arrive while the activity is finishing or destroyed are dropped.
 */
package com.renvozo.util.workflow;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * 轻量级顺序多任务工作流
 */
public class SequentialTaskFlow implements AbsTask.TaskStatusListener {

    private Activity activity;

    private FlowCallback callback;

    private AbsTask[] tasks;
    /**
     * Index of the running task, or -1 when the flow has not started or has been stopped;
     * onTaskFinished ignores completions while it is -1.
     */
    private int currentIndex = -1;

    public SequentialTaskFlow(@NonNull Activity activity, @NonNull FlowCallback callback, boolean enable, AbsTask... tasks) {
        // 分发 activity 及 监听器
        for (AbsTask task : tasks) {
            task.init(activity, this);
        }
        init(activity, callback, enable, tasks);
    }

    private Activity getActivityIfAlive() {
        if (activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private void init(@NonNull Activity activity, @NonNull FlowCallback callback, boolean enable, AbsTask... tasks) {
        this.activity = activity;
        this.callback = callback;
        this.tasks = tasks;
        // The flag is static, so the most recently constructed flow decides logging for every
        // flow.
        WorkFlowLog.setEnabled(enable);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and otherwise posts. When the
     * activity is gone the runnable is discarded, so the flow neither advances nor reports.
     */
    private void runOnUi(Runnable runnable) {
        Activity activity = getActivityIfAlive();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public final void onTaskFinished(final AbsTask task) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (currentIndex >= 0) {
                    // 安全状态下
                    WorkFlowLog.log("工作流中，" + task.getClass().getSimpleName() + "任务已完成");
                    // Advancing uses currentIndex, not the reporting task. With three tasks,
                    // finishing index 0 reports onTaskDone(false) and starts index 1, and index 1
                    // in turn starts index 2. Finishing index 2 reports onTaskDone(true) and
                    // leaves currentIndex at 2.
                    if (currentIndex < tasks.length - 1) {
                        // 向前，通知上一步任务处理完毕
                        callback.onTaskDone(task, false);
                        AbsTask nextTask = tasks[++currentIndex];// 启动下一个任务
                        WorkFlowLog.log("开始执行" + nextTask.getClass().getSimpleName() + "任务");
                        nextTask.onStart();
                    } else {
                        // 全部任务处理结束
                        WorkFlowLog.log("工作流所有任务均已处理完毕，向外通知");
                        callback.onTaskDone(task, true);
                    }
                } else {
                    // 工作流已停止
                    WorkFlowLog.log("工作流已异常停止，不再处理");
                }

            }
        });
    }

    @Override
    public final void onTaskStatus(final AbsTask task, final int code) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WorkFlowLog.log("工作流中，" + task.getClass().getSimpleName() + "任务有状态同步，状态码：" + code);
                // Any status code halts the chain, so later completions from this or other tasks
                // are ignored.
                currentIndex = -1; // stop
                callback.onTaskStatusChanged(task, code);
            }
        });
    }

    @Override
    public final void onTaskInterrupted(final AbsTask task, final int code) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WorkFlowLog.log("工作流中，" + task.getClass().getSimpleName() + "任务已取消，状态码：" + code);
                currentIndex = -1; // stop
                callback.onTaskCancelled(task, code);
            }
        });
    }

    /**
     * 工作流入口
     */
    public void start() {
        // Needs at least one task, because an empty array makes tasks[0] throw.
        currentIndex = 0;
        AbsTask task = tasks[currentIndex];
        WorkFlowLog.log("工作流开始执行,当前有" + tasks.length + "个任务计划顺序执行,开始执行" + task.getClass().getSimpleName() + "任务");
        task.onStart();
    }

    /**
     * 强制提前停止；一般情况下，不做这个处理；
     */
    public void forceStop() {
        WorkFlowLog.log("工作流计划强制停止");
        if (currentIndex >= 0 && currentIndex < tasks.length) {
            WorkFlowLog.log("当前还有" + (tasks.length - currentIndex) + "个任务未完成，准备取消" + tasks[currentIndex].getClass().getSimpleName() + "任务");
            // Stops the current task directly, so no FlowCallback method is called. The reset
            // index then makes any later finish report be ignored.
            tasks[currentIndex].onStop(false);
            currentIndex = -1;
        }
    }


    public interface FlowCallback {
        /**
         * 一个小任务完成，回调完成，如果不是最后一个任务，自动跳转下一个任务
         *
         * @param task  完成的任务
         * @param isAll 是否全部完成
         */
        void onTaskDone(AbsTask task, boolean isAll);

        /**
         * 一个小任务被取消
         *
         * @param task 取消的任务
         * @param code 取消的原因
         */
        void onTaskCancelled(AbsTask task, int code);

        /**
         * 一个小任务有状态同步
         *
         * @param task 有状态的任务
         * @param code 状态码
         */
        void onTaskStatusChanged(AbsTask task, int code);
    }
}
