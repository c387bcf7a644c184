package kd.bos.form;

/** Stand-in for the platform's IPageCache: string values kept for one open page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
