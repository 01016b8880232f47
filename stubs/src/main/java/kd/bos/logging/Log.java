// Stand-in for the host platform: a logger with {} placeholders, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    /**
     * Fills each {} with the next argument; a trailing Throwable left over is logged as the cause.
     */
    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while ((at = msg.indexOf("{}", from)) >= 0 && used < args.length) {
            sb.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, sb.toString(), thrown);
    }
}
