/*
 * Base class for work tasks. Subclasses supply doTaskJob and react to progress by overriding
 * updateTaskStageCode. onException, exceptionListener and throwException decide how a runtime
 * failure is reported and whether call rethrows it. The stage code and the last exception are
 * instance state that initializeTaskJob resets at each run.
 */
package kd.fi.pa.engine.task;

/**
 * A task run by call(): initialise, stage 2, doTaskJob, stage 9; on an exception the listener and stage -9
 * (10 when the thread was interrupted).
 */
public abstract class IDataAbstractWorkTask<T> implements IDataWorkTask<T> {

    public interface ExceptionListener {
        boolean onError(Throwable exception);
    }

    protected final Object taskKey;
    protected T taskResult;
    protected ExceptionListener exceptionListener;
    protected boolean updateReference = false;
    protected boolean throwException = true;
    protected Throwable exception;
    /**
     * Volatile so that a thread reading it, as toString does, sees the latest stage written by the
     * running thread.
     */
    protected volatile int stageCode = 0;

    protected IDataAbstractWorkTask(Object taskKey) {
        this.taskKey = taskKey;
    }

    @Override
    public T call() {
        try {
            initializeTaskJob();
            updateTaskStageCode(2);
            taskResult = doTaskJob();
            updateTaskStageCode(9);
        } catch (RuntimeException ex) {
            // Only runtime exceptions reach here; an Error skips both the listener and the stage
            // update.
            onException(ex);
            // isInterrupted reads the flag without clearing it, so a later check by the caller
            // still sees the interrupt.
            updateTaskStageCode(Thread.currentThread().isInterrupted() ? 10 : -9);
            if (throwException) {
                throw ex;
            }
        }
        // When the exception is swallowed, this is whatever taskResult held before, since
        // initializeTaskJob does not reset it.
        return taskResult;
    }

    public void initializeTaskJob() {
        exception = null;
        // Set directly rather than through updateTaskStageCode, so subclass stage hooks see stages
        // 2, 9, -9 and 10 but never 1.
        stageCode = 1;
    }

    protected abstract T doTaskJob();

    protected void updateTaskStageCode(int newStageCode) {
        stageCode = newStageCode;
    }

    protected boolean onException(Throwable exception) {
        return null == exceptionListener || exceptionListener.onError(exception);
    }

    public Object getTaskKey() {
        return taskKey;
    }

    @Override
    public boolean getUpdateReference() {
        return updateReference;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{key=" + taskKey + ", stage=" + stageCode + "}";
    }
}
