// Stand-in for the host platform: calls to services of other applications, kept in an in-process registry.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.host.TaskManagementService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        reset();
    }

    public static synchronized void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    /**
     * Drops every registration and registers a fresh task management service.
     */
    public static synchronized void reset() {
        SERVICES.clear();
        register("macc", "faf", "TaskManagementService", new TaskManagementService());
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl;
        synchronized (DispatchServiceHelper.class) {
            impl = SERVICES.get(cloud + "/" + app + "/" + service);
        }
        if (impl == null) {
            throw new KDBizException("service not found: " + cloud + "/" + app + "/" + service);
        }
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage(), e);
                }
            }
        }
        throw new KDBizException("method not found: " + service + "." + method);
    }
}
