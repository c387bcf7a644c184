/*
 * Fills a new instance of a given class from the attributes of one dom4j element, matching each
 * declared field to an attribute of exactly the same name. Only Long, String, Double, Integer and
 * Date fields, including the primitive forms, are set. Fields of other types, and fields whose
 * attribute is absent or empty, keep their default value.
 */
package kd.bos.imageplatform.common;

import java.lang.reflect.Field;
import java.util.Date;

import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Element;

public class XmlUtil {
    private static final Log log = LogFactory.getLog(XmlUtil.class);

    public static Object fromXmlToBean(Element rootElt, Class pojo) {
        // getDeclaredFields returns only fields declared on this class, so inherited fields are
        // never filled.
        Field[] fields = pojo.getDeclaredFields();
        Object obj = null;
        try {
            // Requires an accessible no-arg constructor; if instantiation fails, the error is
            // logged and null is returned.
            obj = pojo.newInstance();
        } catch (Exception e) {
            log.error("实例化对象出错", e);
            return obj;
        }

        for (Field field : fields) {
            // Makes private fields writable so that the field.set calls below can assign them.
            ReflectionUtils.makeAccessible(field);
            String name = field.getName();
            try {
                rootElt.attributeValue(name);
            } catch (Exception ex) {
                continue;
            }
            // A missing or empty attribute skips the field, leaving whatever the constructor set.
            if (rootElt.attributeValue(name) != null && !"".equals(rootElt.attributeValue(name))) {
                try {
                    if (field.getType().equals(Long.class) || field.getType().equals(Long.TYPE)) {
                        // NumberFormatException is a subclass of IllegalArgumentException, so text
                        // such as Count="12a" is logged by the catch below and the loop continues
                        // with the next field.
                        field.set(obj, Long.parseLong(rootElt.attributeValue(name)));
                    } else {
                        if (field.getType().equals(String.class)) {
                            field.set(obj, rootElt.attributeValue(name));
                        } else {
                            if (field.getType().equals(Double.class) || field.getType().equals(Double.TYPE)) {
                                field.set(obj, Double.parseDouble(rootElt.attributeValue(name)));
                            } else {
                                if (field.getType().equals(Integer.class) || field.getType().equals(Integer.TYPE)) {
                                    field.set(obj, Integer.parseInt(rootElt.attributeValue(name)));
                                } else if (field.getType().equals(Date.class)) {
                                    // Date.parse converts the text to epoch milliseconds;
                                    // unparseable text throws IllegalArgumentException, which is
                                    // logged and leaves the field unset.
                                    field.set(obj, new Date(Date.parse(rootElt.attributeValue(name))));
                                }
                            }
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    log.error("字段类型转化出错", e);
                }
            }
        }

        return obj;
    }
}
