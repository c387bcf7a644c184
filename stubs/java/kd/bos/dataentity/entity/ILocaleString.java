package kd.bos.dataentity.entity;

/** Stand-in for the platform's ILocaleString: a text in several languages. */
public interface ILocaleString {
    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_zh_TW(String value);

    void setLocaleValue_en(String value);
}
