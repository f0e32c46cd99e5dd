package task;

/**
 * Lets a running task be cancelled: the task checks isCanceled between its steps.
 */
public class TaskCanceller {
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
