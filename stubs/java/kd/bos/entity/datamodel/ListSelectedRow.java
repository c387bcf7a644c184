package kd.bos.entity.datamodel;

/** Stand-in for the platform's ListSelectedRow: one row of a list, by its primary key. */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
}
