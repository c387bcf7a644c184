/*
 * Opens the rescan-reminder and image-reminder forms through their plugins in a FormView and
 * checks two behaviours: the priority field derived from which of bill type and org are filled,
 * and Save buttons hidden unless the current user holds the granted item on that form's own
 * entity.
 */
package kd.bos.image.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Rescan-reminder and image-reminder forms: priority from bill types and orgs; Save hidden without the modify item. */
class RemindFormsTest {

    @AfterEach
    void resetUser() {
        // The second test switches the shared request user to 7001; this puts user "1" back so
        // other tests are unaffected.
        RequestContext.get().setUserId("1");
    }

    /**
     * The status set here decides edit, view or add-new behaviour; initialize and afterBindData
     * are the plugin events both tests rely on.
     */
    static FormView open(AbstractFormPlugin plugin, String formId, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("bos");
        parameter.setStatus(status);
        FormView view = new FormView(parameter);
        view.addPlugin(plugin);
        plugin.initialize();
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void priorityFollowsBillTypesAndOrgs() {
        AbstractFormPlugin[] plugins = {new ImageRescanRemindFormPlugin(), new ImageRemindPlugin()};
        String[] forms = {"bas_rescanremind", "bas_imageremind"};
        for (int i = 0; i < plugins.length; i++) {
            IDataModel model = open(plugins[i], forms[i], OperationStatus.ADDNEW).getModel();
            model.setValue("billtype", new Object[]{"er_dailyreimbursebill"});
            assertEquals(20, model.getValue("priority"), forms[i]);
            model.setValue("org", new Object[]{100L, 101L});
            assertEquals(40, model.getValue("priority"), forms[i]);
            model.setValue("billtype", new Object[0]);
            assertEquals(30, model.getValue("priority"), forms[i]);
            model.setValue("org", new Object[0]);
            assertEquals(10, model.getValue("priority"), forms[i]);
        }
    }

    @Test
    void saveButtonsNeedTheModifyItemOnTheirOwnEntity() {
        RequestContext.get().setUserId("7001");
        FormView rescan = open(new ImageRescanRemindFormPlugin(), "bas_rescanremind", OperationStatus.EDIT);
        assertFalse(rescan.getVisible("btnsave"));
        assertFalse(rescan.getVisible("saveandnew"));
        assertFalse(rescan.getEnable("number"));
        assertFalse(open(new ImageRemindPlugin(), "bas_imageremind", OperationStatus.VIEW).getVisible("btnsave1"));

        PermissionServiceHelper.grant(7001L, "bas_rescanremind", "4715a0df000000ac");
        rescan = open(new ImageRescanRemindFormPlugin(), "bas_rescanremind", OperationStatus.VIEW);
        // Null means the plugin never set btnsave's visibility once the item is granted, while
        // number stays disabled in view.
        assertNull(rescan.getVisible("btnsave"));
        assertFalse(rescan.getEnable("number"));
        FormView remind = open(new ImageRemindPlugin(), "bas_imageremind", OperationStatus.EDIT);
        // Still hidden: the grant was on bas_rescanremind, not on this form's entity.
        assertFalse(remind.getVisible("btnsave"));

        PermissionServiceHelper.grant(7001L, "bas_imageremind", "4715a0df000000ac");
        assertNull(open(new ImageRemindPlugin(), "bas_imageremind", OperationStatus.EDIT).getVisible("btnsave"));
        // On add-new with the grant, number is enabled.
        assertTrue(open(new ImageRescanRemindFormPlugin(), "bas_rescanremind", OperationStatus.ADDNEW).getEnable("number"));
    }
}
