package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's ClosedCallBackEvent: a form shown with a close callback has closed. */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;

    public ClosedCallBackEvent(Object source, String actionId) {
        super(source);
        this.actionId = actionId;
    }

    public String getActionId() { return actionId; }
}
