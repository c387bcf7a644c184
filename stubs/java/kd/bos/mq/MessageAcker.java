package kd.bos.mq;

/** Stand-in for the platform's MessageAcker: a consumer acknowledges a message by its id. */
public interface MessageAcker {
    void ack(String messageId);
}
