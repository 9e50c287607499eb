/*
 * Runs submitted tasks on one shared cached thread pool that creates threads on demand and reuses
 * idle ones.
 */
package app.capture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskExecutor {
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
