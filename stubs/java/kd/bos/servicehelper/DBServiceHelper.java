package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's DBServiceHelper: new ids, unique in this process. */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L % 1_000_000_000_000_000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36).toUpperCase();
    }
}
