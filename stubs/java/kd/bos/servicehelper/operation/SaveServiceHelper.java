package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the platform's SaveServiceHelper: inserts or updates by pk (see ORM). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            ORM.save(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        ORM.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
