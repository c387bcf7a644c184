package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's DynamicObjectType: the name, table and fields of an entity
 * (or of an entry / multi-basedata row), built from metadata/&lt;entity&gt;.json.
 */
public class DynamicObjectType {
    private final String name;
    private final String table;
    private final boolean textPk;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String pkColumn = "fid";

    public DynamicObjectType(String name, String table, boolean textPk) {
        this.name = name;
        this.table = table;
        this.textPk = textPk;
    }

    public String getName() { return name; }
    public String getTable() { return table; }
    public boolean isTextPk() { return textPk; }

    /** The pk column of this type's table: fid, or fentryid for an entry, fpkid for a multi-basedata row. */
    public String getPkColumn() { return pkColumn; }

    public void setPkColumn(String pkColumn) { this.pkColumn = pkColumn; }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, DynamicProperty> getProperties() { return properties; }
}
