package async.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.async.BackgroundExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Tasks are processed in parallel in sub-threads through a TaskBatch.
 * <pre class="prettyprint">
 * Notice that {@link Task#call} method will be executed in the sub-threads
 * by threading pools, please do not touch anything of UI.
 * The sample code looks like this:
 *
 * TaskBatch<RenderData> taskBatch = new TaskBatch<>();
 * for (RenderClip clip : clips) {
 *     taskBatch.addTask(new Task<RenderData, RenderClip>(clip) {
 *         public RenderData run(RenderClip clip) {
 *             return ...;
 *         }
 *     });
 * }
 * List<RenderData> renderDatas = taskBatch.runAll();
 * </pre>
 *
 */
public class TaskBatch<T> {
    /**
     * Futures and results are cleared at the start of each runAll, so a second runAll resubmits
     * every task and returns only its own results.
     */
    private final List<Task> tasks = new LinkedList<>();
    private final List<Future<?>> futures = new LinkedList<>();
    private final List<T> results = new LinkedList<>();

    public abstract static class Task<Result, Argument> implements Callable<Result> {
        private CountDownLatch latch;
        private Argument input;

        public Task(@Nullable Argument input) {
            this.input = input;
        }

        private void setLatch(@NonNull CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public Result call() {
            try {
                return run(input);
            } finally {
                // count down even if the task fails, so runAll does not wait forever
                latch.countDown();
            }
        }

        public abstract Result run(@NonNull Argument input);
    }

    public TaskBatch addTask(@NonNull Task task) {
        tasks.add(task);
        return this;
    }

    /**
     * Run all tasks and wait for the execution results.
     *
     * @return The execution results of the tasks. The order of the results is equal to the adding
     * order of tasks.
     */
    @NonNull
    public List<T> runAll() {
        // All tasks share one latch sized to the task count. With no tasks, await returns at once
        // and the result list is empty.
        futures.clear();
        results.clear();
        CountDownLatch latch = new CountDownLatch(tasks.size());
        for (Task task : tasks) {
            task.setLatch(latch);
        }
        for (Task task : tasks) {
            Future<?> future = BackgroundExecutor.getExecutor().submit(task);
            futures.add(future);
        }
        try {
            latch.await();

            // Futures are read in submission order, so results follow adding order. A task that
            // threw yields a null result in its place.
            for (Future<?> future : futures) {
                try {
                    results.add((T) future.get());
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    results.add(null);
                }
            }
        } catch (InterruptedException e) {
            // On interrupt, the results gathered so far are returned, possibly none.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return results;
    }
}
