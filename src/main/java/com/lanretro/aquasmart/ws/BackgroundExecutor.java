/*
 * Holds one shared cached thread pool, so requests run at once on reused or new threads, with no
 * limit on their number and no order between them.
 */
package com.lanretro.aquasmart.ws;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the server requests off the calling thread.
 */
public class BackgroundExecutor {

    private static final BackgroundExecutor instance = new BackgroundExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        // Returns at once; failures in the runnable stay on the pool thread and do not reach the
        // caller.
        executor.execute(runnable);
    }
}
