package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's FormView: the open form. Its model is built from the entity metadata of the
 * form id (if there is any); its controls are the ones the platform's part gives it (others are plain
 * controls made on first use). It records what the plugins show, for the platform's part to read:
 * visible/enabled keys, notifications ("tip:", "error:", "success:" + text), confirm boxes, shown forms, close.
 * A shown form (e.g. bos_operationresult) is opened by the platform's part as a FormView of its parameter.
 */
public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    protected final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private boolean closed;
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) { return cache.get(key); }

        @Override
        public void put(String key, String value) { cache.put(key, value); }
    };

    public FormView(FormShowParameter parameter, Control... controls) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        DynamicObjectType type = formId != null && EntityMetadataCache.exists(formId)
                ? EntityMetadataCache.getDataEntityType(formId) : new DynamicObjectType(formId, null, false);
        this.model = new AbstractFormDataModel(type) { };
        for (Control control : controls) {
            this.controls.put(control.getKey(), control);
        }
    }

    /** The platform's part: hands the plugin this view and lets it hear the model's changes. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        model.addDataModelChangeListener(plugin);
    }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public FormShowParameter getFormShowParameter() { return parameter; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Control::new);
    }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /** What a plugin last set for the key's visibility, or null if never set. */
    public Boolean getVisible(String key) { return visible.get(key); }

    /** What a plugin last set for the key's enabled state, or null if never set. */
    public Boolean getEnable(String key) { return enable.get(key); }

    /**
     * Nothing reaches a client here, unlike the platform, which shows the notification; these only
     * record the text with a prefix.
     */
    @Override
    public void showTipNotification(String message) { notifications.add("tip:" + message); }

    @Override
    public void showErrorNotification(String message) { notifications.add("error:" + message); }

    @Override
    public void showSuccessNotification(String message) { notifications.add("success:" + message); }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) { notifications.add("message:" + msg + "\n" + detail); }

    public List<String> getNotifications() { return notifications; }

    /**
     * Unlike the platform, no box reaches a client. Only the latest listener is kept, so a second
     * confirm before answerConfirm replaces the first.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        pendingConfirm = listener;
    }

    public List<String> getConfirms() { return confirms; }

    /** The platform's part: the user answers the open confirm box; its plugin hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /**
     * This is only recorded; the platform would open the form.
     */
    @Override
    public void showForm(FormShowParameter shown) { shownForms.add(shown); }

    public List<FormShowParameter> getShownForms() { return shownForms; }

    /** Closes the form; if it was shown with a close callback, that plugin hears it (as a parent form's plugin does). */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId()));
        }
    }

    public boolean isClosed() { return closed; }

    /** No client to refresh in the stand-in: the model already holds what the client would show. */
    @Override
    public void updateView(String key) {
    }
}
