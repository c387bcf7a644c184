/*
 * Edits the parameters of an image operation business rule, where the chosen "operation" decides
 * which fields are shown, sent and required. propertyChanged keeps visibility in step as the user
 * changes the operation, and afterBindData applies the same hiding when the form loads with a
 * value already set. getParameter serializes the fields that apply to the chosen operation into
 * JSON, and checkParameter requires bill number, applier and company only for operations outside
 * delete, unsubmit and discard.
 */
package kd.bos.imageplatform.plugin.pc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class ImageOpServiceConfigPlugin extends AbstractOpBizRuleParameterEdit {
    /**
     * Operation codes, compared as strings against the value of the "operation" field.
     */
    public static final String SAVE_OP = "1";
    public static final String SUBMIT_OP = "2";
    public static final String DELETE_OP = "3";
    public static final String UNSUBMIT_OP = "4";
    public static final String DISCARD_OP = "5";
    private static final String OPERATION = "operation";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String BILLNO = "billno";
    private static final String APPLIER = "applier";
    private static final String COMPANY = "company";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * isasyn is not in this list, so hideField leaves it alone, and isasyn is the one field
     * besides operation that getParameter still sends for delete.
     */
    private static final String[] PARAMETER_FIELDS = {"billno", "imagenumber", "applier", "raiser", "company", "department", "isimagescan", "heterogeneid", "uploadflag", "electricautocommit"};

    public ImageOpServiceConfigPlugin() {
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the new value is taken from the first
        // changed row.
        Object propValue = valueSet[0].getNewValue();
        if (propName.equals("operation")) {
            // Unsubmit and discard hide the whole panel. Other values show the panel, and then
            // delete hides the parameter fields while save or submit shows them again. This undoes
            // an earlier delete choice.
            if (!UNSUBMIT_OP.equals(propValue) && !DISCARD_OP.equals(propValue)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
                if (DELETE_OP.equals(propValue)) {
                    this.hideField();
                } else {
                    this.getView().setVisible(Boolean.TRUE, PARAMETER_FIELDS);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            }
        }

    }

    /**
     * This hook only hides things, so the initial state relies on the panel and fields already
     * being visible when no hiding case applies.
     */
    public void afterBindData(EventObject e) {
        Object operation = this.getModel().getValue("operation");
        if (UNSUBMIT_OP.equals(operation) || DISCARD_OP.equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }

        if (DELETE_OP.equals(operation)) {
            this.hideField();
        }

    }

    public String getParameter() {
        Map<String, Object> params = new HashMap<>();
        String operation = (String)this.getModel().getValue("operation");
        params.put("operation", operation);
        // For example, operation "3" gives {"operation":"3","isasyn":...}. Save or submit adds all
        // the field values, and unsubmit, discard or any other value yields only the operation
        // entry.
        if (!SAVE_OP.equals(operation) && !SUBMIT_OP.equals(operation)) {
            if (DELETE_OP.equals(operation)) {
                params.put("isasyn", this.getModel().getValue("isasyn"));
            }
        } else {
            params.put("operation", operation);
            params.put("billno", this.getModel().getValue("billno"));
            params.put("imagenumber", this.getModel().getValue("imagenumber"));
            params.put("heterogeneid", this.getModel().getValue("heterogeneid"));
            params.put("applier", this.getModel().getValue("applier"));
            params.put("raiser", this.getModel().getValue("raiser"));
            params.put("company", this.getModel().getValue("company"));
            params.put("department", this.getModel().getValue("department"));
            params.put("isasyn", this.getModel().getValue("isasyn"));
            params.put("isimagescan", this.getModel().getValue("isimagescan"));
            params.put("uploadflag", this.getModel().getValue("uploadflag"));
            params.put("electricautocommit", this.getModel().getValue("electricautocommit"));
        }

        return SerializationUtils.toJsonString(params);
    }

    public boolean checkParameter() {
        Object operation = this.getModel().getValue("operation");
        // A null or unknown operation also falls into the required-field checks. As in the
        // heterogeneous variant, the first blank field shows its tip and stops validation with
        // false.
        if (!DELETE_OP.equals(operation) && !UNSUBMIT_OP.equals(operation) && !DISCARD_OP.equals(operation)) {
            if (StringUtils.isBlank(this.getModel().getValue("billno"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入单据编号字段标识", "ImageOpServiceConfigPlugin_0", "bos-image-formplugin"));
                return false;
            } else if (StringUtils.isBlank(this.getModel().getValue("applier"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入申请人字段标识", "ImageOpServiceConfigPlugin_1", "bos-image-formplugin"));
                return false;
            } else if (StringUtils.isBlank(this.getModel().getValue("company"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入公司字段标识", "ImageOpServiceConfigPlugin_2", "bos-image-formplugin"));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Called both on load and on a change to delete, so both paths hide exactly the same set of
     * fields.
     */
    private void hideField() {
        this.getView().setVisible(Boolean.FALSE, PARAMETER_FIELDS);
    }
}
