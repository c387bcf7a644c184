package kd.bos.lang;

/** Stand-in for the platform's Lang: the language of the current request (zh_CN here). */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
