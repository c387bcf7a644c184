package kd.bos.sysint.servicehelper;

import java.util.Map;

/**
 * Stand-in for the platform's SysIntegrationServiceHelper. There is no system-integration mapping here,
 * so no platform object has external data: the answer is null.
 */
public class SysIntegrationServiceHelper {
    public static Map<String, String> getExternalData(Long systemId, String entityName, String dataId, String extType, String extField) {
        return null;
    }
}
