package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's ListView: a form whose main control "billlistap" lists the bills of one entity. */
public class ListView extends FormView implements IListView {
    private final BillList billList;

    public ListView(FormShowParameter parameter, String billFormId, Control... controls) {
        super(parameter, controls);
        billList = new BillList("billlistap", billFormId);
        this.controls.put(billList.getKey(), billList);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() { return billList.getSelectedRows(); }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() { return billList.getCurrentListAllRowCollection(); }
}
