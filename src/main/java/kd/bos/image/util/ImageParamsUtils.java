/*
 * Looks up image platform parameters by key in the bos_imageparamsconfig entity, reading through
 * the cache-backed loader.
 */
package kd.bos.image.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ImageParamsUtils {
    private static final Log logger = LogFactory.getLog(ImageParamsUtils.class);

    /**
     * 获取影像参数的值
     * @param key
     * @return
     */
    public static String getValue(String key){
        QFilter[] qFilters = {new QFilter("key", "=", key)};
        DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache("bos_imageparamsconfig", "key, value", qFilters);
        // A missing row and an empty value both log an error and return null, so callers must
        // handle null rather than an empty string.
        if(paramConfig == null || StringUtils.isEmpty(paramConfig.getString("value"))){
            logger.error("请求获取影像参数失败，key：" + key);
            return null;
        }
        return paramConfig.getString("value");
    }
}
