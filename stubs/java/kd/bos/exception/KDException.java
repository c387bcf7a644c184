package kd.bos.exception;

/** Stand-in for the platform's KDException (unchecked). */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
