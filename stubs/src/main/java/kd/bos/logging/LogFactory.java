// Stand-in for the host platform: the logger factory.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(java.util.logging.Logger.getLogger(type.getName()));
    }
}
