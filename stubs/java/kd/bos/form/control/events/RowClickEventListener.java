package kd.bos.form.control.events;

/** Stand-in for the platform's RowClickEventListener: hears clicks on entry rows. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
