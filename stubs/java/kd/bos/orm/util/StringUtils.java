package kd.bos.orm.util;

/** Stand-in for the platform's kd.bos.orm.util.StringUtils, handing on to commons-lang3. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
