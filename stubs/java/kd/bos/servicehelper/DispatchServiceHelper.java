package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's DispatchServiceHelper. invokeBizService calls the service registered for
 * app/module/service (in the classpath's {@code dispatchservices.properties}, or by {@link #register});
 * any other call is recorded and answers null. invokeExternalService answers null: there is no
 * integration runtime here. Every call is recorded for the platform's part to read.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean loaded;

    public static Object invokeBizService(String appId, String module, String service, String method, Object... args) {
        CALLS.add(new Object[]{appId, module, service, method, args});
        Object impl = services().get(appId + "/" + module + "/" + service);
        if (impl == null) {
            return null;
        }
        int count = args == null ? 0 : args.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == count) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("服务" + service + "没有方法" + method);
    }

    public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params) {
        CALLS.add(new Object[]{"external", appId, apiNumber, null, new Object[]{params}});
        return null;
    }

    private static Map<String, Object> services() {
        if (!loaded) {
            synchronized (SERVICES) {
                if (!loaded) {
                    Properties props = new Properties();
                    try {
                        Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources("dispatchservices.properties");
                        while (urls.hasMoreElements()) {
                            try (InputStream in = urls.nextElement().openStream()) {
                                props.load(in);
                            }
                        }
                        for (String key : props.stringPropertyNames()) {
                            SERVICES.putIfAbsent(key, Class.forName(props.getProperty(key).trim()).getDeclaredConstructor().newInstance());
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    loaded = true;
                }
            }
        }
        return SERVICES;
    }

    /** Setup for the platform's part: registers a service object for app/module/service. */
    public static void register(String appId, String module, String service, Object impl) {
        services().put(appId + "/" + module + "/" + service, impl);
    }

    /** Setup for the platform's part: the calls made so far, each {appId, module, service, method, args}. */
    public static List<Object[]> getCalls() {
        return CALLS;
    }
}
