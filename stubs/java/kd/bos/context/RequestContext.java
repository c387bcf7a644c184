package kd.bos.context;

/** Stand-in for the platform's RequestContext: the current user and account, one for the process. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private String userName = "administrator";
    private String accountId = "1";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() { return String.valueOf(userId); }

    public long getCurrUserId() { return userId; }

    public String getUserName() { return userName; }

    public String getAccountId() { return accountId; }

    /** Setup for the platform's part: the signed-in user. */
    public void setUserId(String userId) { this.userId = Long.parseLong(userId); }
}
