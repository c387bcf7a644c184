package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the platform's AbstractValidator: the operation engine hands it the data entities,
 * calls validate(), and reads the messages it added.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public abstract void validate();

    /** Set by the platform before validate(). */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The messages added; any message fails the operation. */
    public List<String> getMessages() { return messages; }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(message);
    }
}
