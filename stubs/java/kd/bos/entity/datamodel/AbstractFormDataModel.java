package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's AbstractFormDataModel: a DynamicObject of the form's entity type holds the
 * form's data; setValue tells the listeners (the form's plugins) unless the model is initialising.
 * A form without entity metadata gets a type without fields, and its fields and entries come into being as set.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    protected AbstractFormDataModel(DynamicObjectType type) {
        dataEntity = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties().values()) {
            if ("entry".equals(p.getType())) {
                entries.add(p.getName());
            }
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) { listeners.add(listener); }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    @Override
    public Object getValue(String name) { return dataEntity.get(name); }

    @Override
    public Object getValue(String name, int rowIndex) {
        for (String entry : entries) {
            DynamicObjectCollection rows = entry(entry);
            if (rowIndex >= 0 && rowIndex < rows.size() && rows.get(rowIndex).containsProperty(name)) {
                return rows.get(rowIndex).get(name);
            }
        }
        return null;
    }

    /** Sets a field; a multi-basedata field takes an array of the referenced pks. */
    @Override
    public void setValue(String name, Object value) {
        DynamicProperty p = dataEntity.getDataEntityType().getProperty(name);
        if (p != null && "mulbasedata".equals(p.getType())) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(name);
            rows.clear();
            for (Object pk : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid_id", pk);
                row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(pk, p.getRefEntity()));
            }
        } else {
            // Unlike the platform, which puts a field of an entry on that entry's current row,
            // this stub always sets the value on the head entity.
            dataEntity.set(name, value);
        }
        if (!initializing) {
            // The event carries one ChangeData with only the new value, while the platform's
            // ChangeData also gives the old value and the row index.
            PropertyChangedArgs args = new PropertyChangedArgs(p != null ? p : new DynamicProperty(name, "text", null, null, null),
                    new ChangeData[]{new ChangeData(value)});
            for (IDataModelChangeListener listener : listeners) {
                listener.propertyChanged(args);
            }
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey, 0); }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey, rowIndex); }

    @Override
    public int getEntryRowCount(String entryKey) { return entry(entryKey).size(); }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void beginInit() { initializing = true; }

    public void endInit() { initializing = false; }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = entry(entryKey);
        for (Object[] row : values.getRows()) {
            DynamicObject entryRow = rows.addNew();
            for (int i = 0; i < values.getFields().size(); i++) {
                entryRow.set(values.getFields().get(i), i < row.length ? row[i] : null);
            }
        }
    }

    private DynamicObjectCollection entry(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(entryKey, null, false), dataEntity);
            dataEntity.set(entryKey, rows);
            entries.add(entryKey);
        }
        return rows;
    }
}
