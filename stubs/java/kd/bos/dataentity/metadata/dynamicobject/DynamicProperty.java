package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the platform's dynamic property: one field of an entity, read from the
 * entity's metadata file (type, referenced entity, own table of a collection).
 */
public class DynamicProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final String table;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String refEntity, String table, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.table = table;
        this.itemType = itemType;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getRefEntity() { return refEntity; }
    public String getTable() { return table; }
    public DynamicObjectType getItemType() { return itemType; }
    public boolean isCollection() { return "mulbasedata".equals(type) || "entry".equals(type); }

    /** The column holding this field in its table. */
    public String getColumn() {
        if ("fbasedataid".equals(name)) {
            return name;
        }
        return "basedata".equals(type) ? "f" + name + "id" : "f" + name;
    }
}
