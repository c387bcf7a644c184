package kd.bos.dataentity.entity;

/** Stand-in for the platform's DataEntityState: whether the object was read from the database. */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() { return fromDatabase; }

    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }
}
