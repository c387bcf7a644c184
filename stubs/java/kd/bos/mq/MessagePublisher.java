package kd.bos.mq;

/** Stand-in for the platform's MessagePublisher of one queue (see MQFactory). */
public class MessagePublisher {
    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        MQFactory.get().deliver(region, queue, message);
    }

    public void close() {
    }
}
