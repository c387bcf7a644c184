package kd.bos.dlock;

/** Stand-in for the platform's DLockInfo: who holds a lock key and why. */
public class DLockInfo {
    private final String key;
    private final String reason;

    DLockInfo(String key, String reason) {
        this.key = key;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return key + (reason == null ? "" : " (" + reason + ")");
    }
}
