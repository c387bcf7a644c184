package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's ServiceFactory: the implementation registered in META-INF/services. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.computeIfAbsent(serviceClass, c -> {
            Iterator<?> it = ServiceLoader.load(c).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("没有注册的服务：" + c.getName());
            }
            return it.next();
        });
    }
}
