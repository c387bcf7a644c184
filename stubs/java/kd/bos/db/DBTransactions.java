package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;

import kd.bos.db.tx.TXHandle;

/**
 * Stand-in plumbing behind TX: a new transaction opens its own connection on the thread's stack;
 * a required one inside another joins it. Closing the outermost handle commits or rolls back.
 */
public class DBTransactions {
    public static TXHandle begin(boolean requiresNew) {
        Deque<DB.TxConnection> stack = DB.TX_STACK.get();
        if (!requiresNew && !stack.isEmpty()) {
            DB.TxConnection joined = stack.peek();
            return new TXHandle() {
                @Override
                public void markRollback() { joined.rollback = true; }

                @Override
                public void close() { }
            };
        }
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            DB.TxConnection tx = new DB.TxConnection(connection);
            stack.push(tx);
            return new TXHandle() {
                @Override
                public void markRollback() { tx.rollback = true; }

                @Override
                public void close() {
                    stack.remove(tx);
                    try {
                        if (tx.rollback) {
                            connection.rollback();
                        } else {
                            connection.commit();
                        }
                        connection.close();
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
