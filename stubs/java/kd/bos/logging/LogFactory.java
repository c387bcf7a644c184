package kd.bos.logging;

/**
 * Stand-in for the platform's LogFactory: logs to standard error. Warnings and errors are printed;
 * info only with -Dkd.log.info=true.
 */
public class LogFactory {
    private static final boolean INFO = Boolean.getBoolean("kd.log.info");

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                if (INFO) {
                    System.err.println("INFO  " + name + " " + msg);
                }
            }

            @Override
            public void warn(String msg) { System.err.println("WARN  " + name + " " + msg); }

            @Override
            public void warn(String msg, Throwable t) { warn(msg + " " + t); }

            @Override
            public void error(String msg) { System.err.println("ERROR " + name + " " + msg); }

            @Override
            public void error(String msg, Throwable t) { error(msg + " " + t); }

            @Override
            public void error(Throwable t) { error(String.valueOf(t)); }
        };
    }
}
