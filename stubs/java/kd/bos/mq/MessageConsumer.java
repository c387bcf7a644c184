package kd.bos.mq;

/** Stand-in for the platform's MessageConsumer: what a queue hands each message to. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
