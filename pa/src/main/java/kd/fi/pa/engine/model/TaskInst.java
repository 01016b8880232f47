package kd.fi.pa.engine.model;

import java.io.Serializable;

/**
 * Whether the run registered a task instance, and the request id that ties them.
 */
public class TaskInst implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean taskInstResult;
    private final Long requestId;

    public TaskInst(boolean taskInstResult, Long requestId) {
        this.taskInstResult = taskInstResult;
        this.requestId = requestId;
    }

    public boolean isTaskInstResult() {
        return taskInstResult;
    }

    public Long getRequestId() {
        return requestId;
    }
}
