/*
 * Process-wide scheduled executor with one core thread per available processor; HttpUtils runs its
 * async posts on it.
 */
package com.zenratra.t.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One scheduled pool, sized to the CPU count, for the SDK's background work.
 */
public class FixCpuTaskService {
    private static final FixCpuTaskService instance = new FixCpuTaskService();

    private final ScheduledExecutorService pool =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
                Thread thread = new Thread(runnable, "zenratra-task");
                // Daemon threads so queued tasks do not keep the JVM alive; each thread is named
                // "zenratra-task".
                thread.setDaemon(true);
                return thread;
            });

    public static FixCpuTaskService getInstance() {
        return instance;
    }

    public void scheduleTask(Runnable task, long delay, TimeUnit unit) {
        // A delay of 0 runs the task as soon as a pool thread is free.
        pool.schedule(task, delay, unit);
    }
}
