package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's RowClickEvent: a click on an entry row. */
public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
