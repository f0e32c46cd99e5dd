package com.renvozo.business.ads.utils.asyn;

/** Runs a named job of the ad SDK on its shared pool; the name goes on the thread while the job runs. */
public final class AsyncExecutor {
    private AsyncExecutor() {
    }

    public static void execute(final String name, final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        ThreadPoolManager.getExecutor().execute(() -> {
            Thread thread = Thread.currentThread();
            String old = thread.getName();
            thread.setName(name);
            try {
                runnable.run();
            } finally {
                thread.setName(old);
            }
        });
    }
}
