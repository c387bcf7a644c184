package kd.bos.ksql.util;

/** Stand-in for the platform's kd.bos.ksql.util.StringUtil, handing on to commons-lang3. */
public class StringUtil {
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }
}
