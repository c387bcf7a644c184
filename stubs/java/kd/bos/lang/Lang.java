package kd.bos.lang;

/** Stand-in for the platform's Lang: the language of the current request (zh_CN here). */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
