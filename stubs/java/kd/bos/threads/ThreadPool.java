package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Stand-in for the platform's ThreadPool, over an ExecutorService. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> execute(Runnable task) {
        return executor.submit(task);
    }
}
