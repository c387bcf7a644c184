package kd.bos.logging;

/** Stand-in for the platform's Log. */
public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
