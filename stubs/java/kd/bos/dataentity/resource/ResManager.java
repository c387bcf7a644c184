package kd.bos.dataentity.resource;

/** Stand-in for the platform's ResManager: returns the text as given (the zh_CN resource). */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
