// Stand-in for the host platform: an in-process named lock that records who holds it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    /**
     * Held locks live only in this static map, so they exclude threads of this JVM alone, whereas
     * the platform's DLock is a distributed lock shared across servers.
     */
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final String description;
    private String threadName;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /**
     * Waits up to ms while another instance holds the key.
     */
    public boolean tryLock(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        synchronized (HELD) {
            while (HELD.containsKey(key)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            threadName = Thread.currentThread().getName();
            HELD.put(key, this);
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    public static boolean isLocked(String key) {
        synchronized (HELD) {
            return HELD.containsKey(key);
        }
    }

    /**
     * Description and thread of the current holder, null when the key is free.
     */
    public static String holderOf(String key) {
        synchronized (HELD) {
            DLock lock = HELD.get(key);
            return lock == null ? null : lock.description + " (thread " + lock.threadName + ")";
        }
    }

    public static void reset() {
        synchronized (HELD) {
            HELD.clear();
            HELD.notifyAll();
        }
    }
}
