package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's distributed session cache of the image module: an in-process map with expiry. */
public class BosImageDistributeSessionCache {
    private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();

    public static String get(String key) {
        Object[] entry = VALUES.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            VALUES.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public static void put(String key, String value) {
        VALUES.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public static void put(String key, String value, int timeoutSeconds) {
        VALUES.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }
}
