package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's message queue factory. A published message is turned into JSON and back, as a
 * real queue would, and handed at once to the consumer registered for its queue in the classpath's
 * {@code mqconsumers.properties} ({@code region/queue=consumer class}), with an acker that records the ack.
 * A queue with no consumer keeps its messages for the platform's part to read.
 */
public class MQFactory {
    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> kept = new ConcurrentHashMap<>();
    private final List<String> acked = Collections.synchronizedList(new ArrayList<>());
    private Properties consumers;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    void deliver(String region, String queue, Object message) {
        Object received = JSON.parse(JSON.toJSONString(message));
        String name = consumers().getProperty(region + "/" + queue);
        if (name == null) {
            kept.computeIfAbsent(region + "/" + queue, k -> Collections.synchronizedList(new ArrayList<>())).add(received);
            return;
        }
        try {
            MessageConsumer consumer = (MessageConsumer) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            consumer.onMessage(received, UUID.randomUUID().toString(), false, acked::add);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("消息消费异常：" + region + "/" + queue, e);
        }
    }

    private synchronized Properties consumers() {
        if (consumers == null) {
            consumers = new Properties();
            try {
                Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources("mqconsumers.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        consumers.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return consumers;
    }

    /** Setup for the platform's part: the messages kept by a queue that has no consumer here. */
    public List<Object> getMessages(String region, String queue) {
        return kept.computeIfAbsent(region + "/" + queue, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Setup for the platform's part: the ids of the messages consumers acknowledged. */
    public List<String> getAckedIds() {
        return acked;
    }
}
