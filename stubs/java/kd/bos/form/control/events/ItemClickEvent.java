package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's ItemClickEvent: a click on a toolbar item. */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ItemClickEvent(Object source) {
        super(source);
    }
}
