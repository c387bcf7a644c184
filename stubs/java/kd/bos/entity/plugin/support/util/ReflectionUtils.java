package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

/** Stand-in for the platform's ReflectionUtils. */
public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
