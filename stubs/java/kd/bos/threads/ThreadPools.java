package kd.bos.threads;

import java.util.concurrent.Executors;

/** Stand-in for the platform's ThreadPools: daemon-thread fixed pools. */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }
}
