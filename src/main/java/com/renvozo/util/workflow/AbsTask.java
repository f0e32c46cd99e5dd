/*
 * Defines a unit of work that runs inside an Activity and reports its outcome through a
 * TaskStatusListener. A driver calls init with the activity and listener, then calls onStart. The
 * subclass ends by calling taskFinished or taskInterrupted, or reports intermediate codes with
 * taskStatus.
 */
package com.renvozo.util.workflow;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

@Keep
public abstract class AbsTask {

    /**
     * Public status codes for callers to pass along; no method of this class reads them.
     */
    public static final int USER_CANCELED = 142857;
    public static final int UNKNOWN = 142858;

    private Activity mActivity;
    private TaskStatusListener mOnTaskStatusListener;


    public final Activity getActivity() {
        return mActivity;
    }

    /**
     * Must run before any of the task* methods, since they all use the listener stored here;
     * SequentialTaskFlow's constructor calls it for every task.
     */
    public void init(@NonNull Activity activity, @NonNull TaskStatusListener onTaskStatusListener) {
        this.mActivity = activity;
        this.mOnTaskStatusListener = onTaskStatusListener;
    }

    public abstract void onStart();

    public abstract void onStop(boolean bySuccess);

    /**
     * 任务已完成，该任务为终结状态
     */
    public final void taskFinished() {
        // The listener hears of completion before onStop(true) lets the subclass release its work.
        mOnTaskStatusListener.onTaskFinished(this);
        onStop(true);
    }

    /**
     * 任务异常中断，为终结状态
     */
    public final void taskInterrupted(int interruptCode) {
        // As with taskFinished, the listener is told first, and onStop(false) follows.
        mOnTaskStatusListener.onTaskInterrupted(this, interruptCode);
        onStop(false);
    }

    /**
     * 通知任务的其它状态
     *
     * @param code 状态码
     */
    public final void taskStatus(int code) {
        // Unlike the two terminal calls, this does not call onStop, so the task itself keeps
        // running.
        mOnTaskStatusListener.onTaskStatus(this, code);
    }

    /**
     * 转发 activity 的结果
     */
    @MainThread
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 状态变化监听器
     */
    public interface TaskStatusListener {
        /**
         * 任务完成
         */
        void onTaskFinished(AbsTask task);

        /**
         * 任务有其它状态通知
         */
        void onTaskStatus(AbsTask task, int code);

        /**
         * 任务异常中断
         */
        void onTaskInterrupted(AbsTask task, int code);
    }
}
