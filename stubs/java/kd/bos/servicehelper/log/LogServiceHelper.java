package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

/** Stand-in for the platform's LogServiceHelper: the application log keeps what is added, for the platform's part to read. */
public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** The platform's part: the log entries added so far, oldest first. */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
