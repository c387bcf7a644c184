package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's IDataModel: the data of an open form (see AbstractFormDataModel). */
public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);
}
