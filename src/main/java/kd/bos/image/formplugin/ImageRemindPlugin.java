/*
 * Works out a reminder's priority from whether its bill type and org collections hold entries, and
 * hides the save buttons on existing records when the current user lacks the edit permission item.
 * propertyChanged recomputes priority each time either collection changes. afterBindData runs the
 * permission check once the form's data is bound.
 */
package kd.bos.image.formplugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 重扫提醒
 */
public class ImageRemindPlugin extends AbstractFormPlugin {

    /**
     * 重扫提醒 编辑权限
     */
    private static final String MODIFY_PERM_ITEM = "4715a0df000000ac";
    private static final String FIELD_BILLTYPE = "billtype";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_LEVEL = "priority";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeKey = e.getProperty().getName();
        // Only bill type or org changes reach the priority logic, so writing priority below does
        // not pass this test and cannot re-enter it.
        if (FIELD_BILLTYPE.equals(changeKey) || FIELD_ORG.equals(changeKey)) {
            int billTypeSize = this.getModel().getDataEntity().getDynamicObjectCollection(FIELD_BILLTYPE).size();
            int orgSize = this.getModel().getDataEntity().getDynamicObjectCollection(FIELD_ORG).size();
            // 两者都为空，则优先级为 低
            if (billTypeSize == 0 && orgSize == 0) {
                // Codes rise by ten per level: no bill types and two orgs gives 30, while one of
                // each gives 40.
                this.getModel().setValue(FIELD_LEVEL, 10);
            } else if (billTypeSize > 0 && orgSize == 0) {
                // 单据类型不为空，则优先级为 较低
                this.getModel().setValue(FIELD_LEVEL, 20);
            } else if (billTypeSize == 0 && orgSize > 0) {
                // 使用组织不为空，则优先级为 中等
                this.getModel().setValue(FIELD_LEVEL, 30);
            } else {
                // 两者都不为空，则优先级为 高
                this.getModel().setValue(FIELD_LEVEL, 40);
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 编辑状态无权限隐藏保存
        if (status == OperationStatus.VIEW || status == OperationStatus.EDIT) {
            if (!checkPermission()) {
                this.getView().setVisible(false, "btnsave", "btnsave1");
            }
        }
    }

    /**
     * 是否具有编辑权限  重扫提醒 编辑权限
     *
     * @return 是否具有权限
     */
    private boolean checkPermission() {
        // The check combines the current user, the app id the form was opened with, the
        // bas_imageremind entity and the fixed permission item.
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        return PermissionServiceHelper.checkPermission(userId, appId, "bas_imageremind", MODIFY_PERM_ITEM);
    }
}
