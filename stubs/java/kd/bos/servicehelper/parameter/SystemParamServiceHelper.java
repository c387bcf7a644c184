package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/**
 * Stand-in for the platform's SystemParamServiceHelper: application parameters per app and org, in memory.
 * Nothing here sets one, so each reads as unset (null), as on a platform where none was saved.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String field) {
        return PARAMS.get(param.getAppId() + "/" + param.getOrgId() + "/" + field);
    }
}
