package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's JSONUtils, over fastjson. */
public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
