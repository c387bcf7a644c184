package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's BusinessDataWriter. */
public class BusinessDataWriter {
    public static void save(MainEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            ORM.save((DynamicObject) obj);
        }
    }

    public static void delete(String entityName, QFilter[] filters) {
        ORM.delete(entityName, filters);
    }
}
