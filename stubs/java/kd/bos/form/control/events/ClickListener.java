package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's ClickListener: hears clicks on a control. */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
