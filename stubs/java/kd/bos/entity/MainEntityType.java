package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's MainEntityType: the type of a main entity (see EntityMetadataCache). */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table, boolean textPk) {
        super(name, table, textPk);
    }
}
