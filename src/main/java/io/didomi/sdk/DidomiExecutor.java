package io.didomi.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handle the creation of threads in the SDK, to have only one thread at a time and prevent
 * performance issues.
 */
public class DidomiExecutor {
    private static volatile DidomiExecutor instance;
    private static final Object instanceLock = new Object();
    /**
     * With an unbounded queue the pool never grows past its one core thread. Tasks therefore run
     * one at a time in submission order, and the maximum of 2 and the 30-minute keep-alive have no
     * effect.
     */
    private final ThreadPoolExecutor executor;

    /**
     * Private constructor so that this class cannot be instantiated
     */
    private DidomiExecutor() {
        // Create a LinkedBlockingQueue
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

        // Execute the runnable threads in the same order they are sent
        executor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.MINUTES, queue);
    }

    /**
     * Method to return the instance of this class, or create a new one if it's the first call
     * @return the instance of this class
     */
    public static DidomiExecutor getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new DidomiExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * Run the given task on the executor
     * @param runnable the task to run
     */
    public void execute(Runnable runnable) {
        // Tasks queue without limit and are never refused for lack of room. Each one waits behind
        // the task already running.
        executor.execute(runnable);
    }
}
