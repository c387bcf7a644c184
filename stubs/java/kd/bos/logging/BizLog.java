package kd.bos.logging;

/** Stand-in for the platform's BizLog. */
public class BizLog {
    private static final Log LOG = LogFactory.getLog(BizLog.class);

    public static void log(String msg) {
        LOG.info(msg);
    }
}
