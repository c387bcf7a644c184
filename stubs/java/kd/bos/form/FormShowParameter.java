package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** Stand-in for the platform's FormShowParameter: which form to show, how, in which mode and with which custom parameters. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public String getStatusValue() { return String.valueOf(status.getValue()); }

    public OpenStyle getOpenStyle() { return openStyle; }

    public Object getCustomParam(String key) { return customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public boolean isShowTitle() { return showTitle; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
}
