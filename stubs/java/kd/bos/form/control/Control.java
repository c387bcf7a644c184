package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** Stand-in for the platform's Control: a control of a form, known by its key, with its click listeners. */
public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }

    public void addItemClickListener(ItemClickListener listener) { itemClickListeners.add(listener); }

    /** The platform's part: the user clicks this control. */
    public void click() {
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }
}
