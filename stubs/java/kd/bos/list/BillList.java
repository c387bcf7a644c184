package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.ORM;

/** Stand-in for the platform's BillList control: the rows of an entity in the list's order, one page of them, and the selection. */
public class BillList extends Control {
    private final String entityId;
    private String orderBy;
    private int pageRow = 20;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, String entityId) {
        super(key);
        this.entityId = entityId;
    }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    public void setPageRow(int pageRow) { this.pageRow = pageRow; }

    /** The rows of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : ORM.queryIds(entityId, null, orderBy, pageRow)) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    public void clearSelection() { selectedRows.clear(); }

    public void selectRows(int... rows) {
        ListSelectedRowCollection current = getCurrentListAllRowCollection();
        selectedRows.clear();
        for (int row : rows) {
            if (row < current.size()) {
                selectedRows.add(current.get(row));
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
}
