/*
 * Limits how many upload contexts run at once on a shared executor. A context starts at once when
 * fewer than maxRunningTasks are running, and otherwise waits in FIFO order. Each started context
 * runs in a TaskRunnable that uploads, reports to the callback and then calls finish, which frees
 * its slot and tries to start the head of the waiting queue. Every method that touches the two
 * deques is synchronized on the dispatcher.
 */
package com.renvozo.puff;

import android.util.Pair;

import com.renvozo.puff.PuffModels.UploadCallback;
import com.renvozo.puff.PuffModels.UploadResult;

import device.puff.PuffStatistics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;

import logging.Logger2;

public class TaskDispatcher {
    protected final ExecutorService executor;  //由DispatcherManager统一管理
    protected final Deque<PuffContext> waitingTasks = new ArrayDeque<>();
    protected final Deque<PuffContext> runningTasks = new ArrayDeque<>();
    protected final int maxRunningTasks;  //最大运行的任务数

    public TaskDispatcher(ExecutorService executor, int maxRunningTasks) {
        this.executor = executor;
        this.maxRunningTasks = maxRunningTasks;
    }

    private synchronized boolean tryStart(PuffContext task) {
        // With maxRunningTasks at 0 or less, no context ever starts and every one stays waiting.
        if (runningTasks.size() < maxRunningTasks) {
            runningTasks.add(task);
            executor.submit(new TaskRunnable(task));
            Logger2.info("提交上传任务: [%s]", task.getTag());
            return true;
        }
        Logger2.info("提交任务失败，因为当前任务数已经达到最大, 先放入等待队列! [%s]", task.getTag());
        return false;
    }

    public synchronized void enqueue(PuffContext task) {
        if (!tryStart(task)) {
            waitingTasks.add(task);
        }
    }

    public synchronized void finish(PuffContext task) {
        runningTasks.remove(task);  //尽快从运行队列删除
        if (waitingTasks.size() > 0) {
            PuffContext nextTask = waitingTasks.peekFirst();  //查看头部的任务， 而不出队列
            // Example with a limit of 1: A runs and B waits. A's finish removes A, so B starts
            // here and only then leaves the deque. Each freed slot starts at most one waiting
            // context.
            if (tryStart(nextTask)) {
                waitingTasks.removeFirst();  //成功提交任务，再从队列删除
            }  //失败不需要删除，由下次触发再次提交尝试
        }
    }

    private class TaskRunnable implements Runnable {
        private PuffContext task;

        public TaskRunnable(PuffContext task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                Pair<UploadResult, PuffStatistics> pair = task.upload();
                UploadCallback callback = task.getCallback();
                if (callback != null) {
                    callback.onComplete(pair.first, pair.second);
                } else {
                    Logger2.warn("%s上传结束，但没有找到 callback !", task.getBean().getFilePath());
                }
            } finally {
                // The slot is released only after the callback has returned or thrown.
                finish(task);
            }
        }
    }

}
