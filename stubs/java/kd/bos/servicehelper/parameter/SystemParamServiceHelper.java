package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/**
 * Stand-in for the platform's SystemParamServiceHelper: application parameters per app and org, in memory.
 * One reads as unset (null), as on a platform where none was saved, unless the platform's part set it.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String field) {
        return PARAMS.get(param.getAppId() + "/" + param.getOrgId() + "/" + field);
    }

    /** Setup for the platform's part: sets one application parameter (null removes it). */
    public static void setAppParameter(String appId, long orgId, String field, Object value) {
        String key = appId + "/" + orgId + "/" + field;
        if (value == null) {
            PARAMS.remove(key);
        } else {
            PARAMS.put(key, value);
        }
    }
}
