package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the platform's LocaleString: language → text; its string is the zh_CN text. */
public class LocaleString implements ILocaleString {
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue_zh_CN(value);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) { values.put("zh_CN", value); }

    @Override
    public void setLocaleValue_zh_TW(String value) { values.put("zh_TW", value); }

    @Override
    public void setLocaleValue_en(String value) { values.put("en", value); }

    @Override
    public String toString() {
        String value = values.get("zh_CN");
        return value != null ? value : (values.isEmpty() ? "" : values.values().iterator().next());
    }
}
