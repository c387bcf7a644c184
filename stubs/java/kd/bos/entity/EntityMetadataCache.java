package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's EntityMetadataCache: reads metadata/&lt;entity&gt;.json from the
 * classpath ({"table":..,"pk":"text"?,"fields":{name: type | {"type":..,"entity":..,"table":..,"fields":..}}}).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            type = read(entityName);
            CACHE.put(entityName, type);
        }
        return type;
    }

    /** True when the entity has a metadata file. */
    public static boolean exists(String entityName) {
        return CACHE.containsKey(entityName)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    private static MainEntityType read(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            JSONObject json = JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(entityName, json.getString("table"), "text".equals(json.getString("pk")));
            fill(type, json.getJSONObject("fields"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", type.isTextPk() ? "text" : "long", null, null, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof String) {
                type.addProperty(new DynamicProperty(name, (String) field.getValue(), null, null, null));
                continue;
            }
            JSONObject def = (JSONObject) field.getValue();
            String kind = def.getString("type");
            DynamicObjectType itemType = null;
            if ("entry".equals(kind)) {
                itemType = new DynamicObjectType(name, def.getString("table"), false);
                itemType.setPkColumn("fentryid");
                fill(itemType, def.getJSONObject("fields"));
                if (itemType.getProperty("seq") == null) {
                    itemType.addProperty(new DynamicProperty("seq", "int", null, null, null));
                }
            } else if ("mulbasedata".equals(kind)) {
                itemType = new DynamicObjectType(name, def.getString("table"), false);
                itemType.setPkColumn("fpkid");
                itemType.addProperty(new DynamicProperty("pkid", "long", null, null, null));
                itemType.addProperty(new DynamicProperty("fbasedataid", "basedata", def.getString("entity"), null, null));
            }
            type.addProperty(new DynamicProperty(name, kind, def.getString("entity"), def.getString("table"), itemType));
        }
    }
}
