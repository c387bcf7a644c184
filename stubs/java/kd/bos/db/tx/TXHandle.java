package kd.bos.db.tx;

/** Stand-in for the platform's TXHandle: closing it commits the transaction, or rolls it back when marked. */
public interface TXHandle extends AutoCloseable {
    void markRollback();

    @Override
    void close();
}
