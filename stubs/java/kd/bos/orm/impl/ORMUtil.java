package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/** Stand-in for the platform's ORMUtil. */
public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        return ORM.create().toPlainDynamicObjectCollection(dataSet);
    }
}
