package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's IDataModelChangeListener: hears the model's value changes. */
public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
