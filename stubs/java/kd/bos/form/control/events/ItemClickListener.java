package kd.bos.form.control.events;

/** Stand-in for the platform's ItemClickListener: hears clicks on the items of a toolbar. */
public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
