/*
 * Opens each parameter editor on a FormView, sets model fields, and checks panel visibility, the
 * JSON from getParameter parsed into a map, and checkParameter. When a required field key is
 * empty, checkParameter returns false and posts a tip naming the first one missing. Notifications
 * accumulate, so each failed check is read at the next index.
 */
package kd.bos.imageplatform.plugin.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.mvc.form.FormView;

/** Parameter editors of the image business rule: panel per operation, the parameter JSON, the required field keys. */
class OpServiceConfigPluginsTest {

    /**
     * Only afterBindData is called, and that is enough for the editors to show their panels and
     * read the model.
     */
    private static FormView open(AbstractOpBizRuleParameterEdit plugin) {
        FormView view = new FormView(new FormShowParameter());
        view.addPlugin(plugin);
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parameter(AbstractOpBizRuleParameterEdit plugin) {
        // getParameter returns a JSON string; parsing it lets the tests compare key sets rather
        // than text.
        return SerializationUtils.fromJsonString(plugin.getParameter(), Map.class);
    }

    private static Set<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    @Test
    void operationChoosesPanelFieldsAndParameterKeys() {
        ImageOpServiceConfigPlugin plugin = new ImageOpServiceConfigPlugin();
        FormView view = open(plugin);
        IDataModel model = view.getModel();
        // isasyn and billno are set before operation "4", yet its parameter holds only operation,
        // so fields outside the chosen operation are left out.
        model.setValue("isasyn", "2");
        model.setValue("billno", "billno");
        model.setValue("operation", "4");
        assertFalse(view.getVisible("flexpanelap"));
        assertEquals(keys("operation"), parameter(plugin).keySet());
        assertTrue(plugin.checkParameter());

        // Operation "1" shows billno and writes operation, billno and isasyn. It requires billno,
        // applier and company, checked in that order.
        model.setValue("operation", "1");
        assertTrue(view.getVisible("flexpanelap"));
        assertTrue(view.getVisible("billno"));
        assertEquals(keys("operation", "billno", "isasyn"), parameter(plugin).keySet());
        // An empty string counts as missing, the same as an unset field.
        model.setValue("billno", "");
        assertFalse(plugin.checkParameter());
        assertEquals("tip:请输入单据编号字段标识", view.getNotifications().get(0));
        model.setValue("billno", "billno");
        assertFalse(plugin.checkParameter());
        assertEquals("tip:请输入申请人字段标识", view.getNotifications().get(1));
        model.setValue("applier", "applier");
        assertFalse(plugin.checkParameter());
        assertEquals("tip:请输入公司字段标识", view.getNotifications().get(2));
        model.setValue("company", "org");
        assertTrue(plugin.checkParameter());

        // Operation "3" hides billno and electricautocommit. isasyn keeps the "2" set at the
        // start, so an earlier value survives switching operations.
        model.setValue("operation", "3");
        assertTrue(view.getVisible("flexpanelap"));
        assertFalse(view.getVisible("billno"));
        assertFalse(view.getVisible("electricautocommit"));
        Map<String, Object> params = parameter(plugin);
        assertEquals(keys("operation", "isasyn"), params.keySet());
        assertEquals("2", params.get("isasyn"));

        model.setValue("operation", "2");
        assertTrue(view.getVisible("billno"));
        assertTrue(view.getVisible("company"));
    }

    @Test
    void heterogeneEditorAlsoNeedsTheHeterogeneousBillId() {
        // This editor's parameter has no operation key. It also requires heterogeneid, and the
        // fields it writes are those five keys.
        HeterogeneImageOpServiceConfigPlugin plugin = new HeterogeneImageOpServiceConfigPlugin();
        FormView view = open(plugin);
        // billno is checked first on a freshly bound editor, so that tip comes first.
        assertFalse(plugin.checkParameter());
        assertEquals("tip:请输入单据编号字段标识", view.getNotifications().get(0));
        view.getModel().setValue("billno", "billno");
        view.getModel().setValue("applier", "applier");
        view.getModel().setValue("company", "org");
        view.getModel().setValue("imagestatus", "imagestatus");
        // With the other four keys set, only the heterogeneous bill id is still missing.
        assertFalse(plugin.checkParameter());
        assertEquals("tip:请输入异构单据ID字段标识", view.getNotifications().get(1));
        view.getModel().setValue("heterogeneid", "outid");
        assertTrue(plugin.checkParameter());
        Map<String, Object> params = parameter(plugin);
        assertEquals(keys("billno", "applier", "company", "imagestatus", "heterogeneid"), params.keySet());
        assertEquals("outid", params.get("heterogeneid"));
    }
}
