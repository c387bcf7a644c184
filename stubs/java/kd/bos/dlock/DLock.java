package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for the platform's distributed lock DLock: one in-process reentrant lock per key. */
public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> INFOS = new ConcurrentHashMap<>();
    private final String key;
    private final String reason;
    private final ReentrantLock lock;

    private DLock(String key, String reason) {
        this.key = key;
        this.reason = reason;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String reason) {
        return new DLock(key, reason);
    }

    public static DLockInfo getLockInfo(String key) {
        return INFOS.get(key);
    }

    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
        INFOS.put(key, new DLockInfo(key, reason));
    }

    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                INFOS.put(key, new DLockInfo(key, reason));
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            if (!lock.isLocked()) {
                INFOS.remove(key);
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
