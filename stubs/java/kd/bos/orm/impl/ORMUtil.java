package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's ORMUtil: the rows of a data set as objects of the entity holding the
 * selected values (dotted paths by their selected names), so that ORM.update writes the entity's
 * selected fields back to its row.
 */
public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType type = new DynamicObjectType(entityName, entity.getTable(), entity.isTextPk());
        for (String column : dataSet.getColumns()) {
            DynamicProperty p = entity.getProperty(column);
            if (p != null && !p.isCollection()) {
                type.addProperty(p);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : dataSet.getRows()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(dataSet.getColumns().get(i), values[i]);
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }
}
