package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's ExtendedDataEntity: a data entity under validation. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public Object getObjectByName(String name) {
        return dataEntity.get(name);
    }
}
