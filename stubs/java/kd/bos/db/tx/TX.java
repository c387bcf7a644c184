package kd.bos.db.tx;

import kd.bos.db.DBTransactions;

/** Stand-in for the platform's TX: transactions on the thread's connections (see DB). */
public class TX {
    public static TXHandle required() {
        return DBTransactions.begin(false);
    }

    public static TXHandle requiresNew() {
        return DBTransactions.begin(true);
    }

    public static TXHandle requiresNew(String name) {
        return DBTransactions.begin(true);
    }
}
