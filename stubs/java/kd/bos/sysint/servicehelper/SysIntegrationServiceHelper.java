package kd.bos.sysint.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's SysIntegrationServiceHelper: the external system's data mapped to a platform
 * object (an EAS person for a user). Nothing is mapped unless the platform's part maps it: the answer is null.
 */
public class SysIntegrationServiceHelper {
    private static final Map<String, Map<String, String>> MAPPED = new ConcurrentHashMap<>();

    public static Map<String, String> getExternalData(Long systemId, String entityName, String dataId, String extType, String extField) {
        return MAPPED.get(systemId + "/" + entityName + "/" + dataId);
    }

    /** Setup for the platform's part: the external system's data mapped to that platform object. */
    public static void setExternalData(Long systemId, String entityName, String dataId, Map<String, String> data) {
        MAPPED.put(systemId + "/" + entityName + "/" + dataId, data);
    }
}
