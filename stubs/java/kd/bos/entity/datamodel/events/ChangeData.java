package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's ChangeData: one changed value. */
public class ChangeData {
    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() { return newValue; }
}
