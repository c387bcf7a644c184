package kd.bos.exception;

/** Stand-in for the platform's BosErrorCode. */
public class BosErrorCode {
    public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "%s");
}
