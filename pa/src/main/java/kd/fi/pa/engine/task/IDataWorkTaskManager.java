/*
 * Keeps one process-wide registry of sequence task groups, keyed by the string form of their task
 * key, and runs each group on a cached pool of daemon threads. Status queries read the registered
 * group's own status object.
 */
package kd.fi.pa.engine.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * Runs submitted task groups on worker threads and answers their status by task key.
 */
public class IDataWorkTaskManager {

    private static final IDataWorkTaskManager INSTANCE = new IDataWorkTaskManager();

    private final Map<String, AbstractBusinessSequenceTaskGroup> tasks = new ConcurrentHashMap<>();
    /**
     * Daemon threads do not keep the JVM alive; the cached pool creates a new thread whenever none
     * is idle.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pa-task-worker");
        thread.setDaemon(true);
        return thread;
    });

    private IDataWorkTaskManager() {
    }

    public static IDataWorkTaskManager getInstance() {
        return INSTANCE;
    }

    public void submit(AbstractBusinessSequenceTaskGroup task) {
        // Registered before being queued, so a status query finds the group even before a worker
        // starts it; a repeated key string replaces the earlier entry.
        tasks.put(task.getTaskKey().toString(), task);
        workers.submit(task::call);
    }

    /**
     * Null for a key never submitted.
     */
    public IDataSimpleWorkTaskStatisticStatus getTaskStatus(String taskKey) {
        AbstractBusinessSequenceTaskGroup task = tasks.get(taskKey);
        return task == null ? null : task.getTaskStatus();
    }
}
