/*
 * Runs sub-tasks one after another. doTaskJob calls each in insertion order and feeds every result
 * to the shared BusinessTaskResultProcessor. It then returns that processor's combined result.
 * Subclasses stop the loop through terminateOnError, and initTaskStatistics clears the stop flag
 * and statistics. getTaskStatus builds a fresh snapshot from the sub-task flags and, recursively,
 * from nested groups. The volatile fields and copy-on-write list let progress be read while the
 * loop runs.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * Runs its sub-tasks in order until one terminates the group. Each sub-task is kept as (task, ended, stopped the
 * group); the statistics count the ended ones as points and add up the record counters of sub-groups.
 */
public abstract class AbstractBusinessSequenceTaskGroup extends IDataAbstractWorkTask<BusinessTaskResult> {

    protected final BusinessTaskResultProcessor processTaskResultFunc;
    protected final List<ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean>> subTasks = new CopyOnWriteArrayList<>();
    protected volatile boolean terminated;
    protected volatile IDataSimpleWorkTaskStatisticStatus taskStatistics = newStatistics();

    protected AbstractBusinessSequenceTaskGroup(Serializable taskKey, Serializable version, BusinessTaskResultProcessor processTaskResultFunc) {
        super(taskKey);
        this.processTaskResultFunc = processTaskResultFunc;
    }

    public void addSubTask(IDataWorkTask<BusinessTaskResult> workTask) {
        subTasks.add(new ThreeValueTuple<>(workTask, Boolean.FALSE, Boolean.FALSE));
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        // The size is read on each pass, so a sub-task added during the run is still reached. The
        // stop flag is checked only between sub-tasks, never during one.
        for (int i = 0; i < subTasks.size() && !terminated; i++) {
            ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo = subTasks.get(i);
            try {
                executeSubTask(i, workTaskInfo);
            } finally {
                // Runs even when the sub-task throws: the entry is marked ended and records
                // whether the group was stopped by then. The exception still propagates and ends
                // the loop.
                subTasks.set(i, new ThreeValueTuple<>(workTaskInfo.getKey(), Boolean.TRUE, terminated));
            }
        }
        // Returns the processor's combined result, not the last sub-task's; with no sub-tasks and
        // a fresh processor, that is its initial success.
        return processTaskResultFunc.getBasicResult();
    }

    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        if (subWorkTask.getUpdateReference()) {
            updateSubTaskReference(subWorkTask);
        }
        BusinessTaskResult subResult = subWorkTask.call();
        processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, subResult);
        // taskResult is refreshed after each sub-task, so the combined result so far can be read
        // mid-run.
        taskResult = processTaskResultFunc.getBasicResult();
    }

    /**
     * A sub-task asking for references reports its exceptions to this group's listener.
     */
    protected void updateSubTaskReference(IDataWorkTask<BusinessTaskResult> subWorkTask) {
        // Only IDataAbstractWorkTask sub-tasks can take the listener; others run unchanged.
        if (subWorkTask instanceof IDataAbstractWorkTask) {
            ((IDataAbstractWorkTask<?>) subWorkTask).exceptionListener = exceptionListener;
        }
    }

    protected void onSubTaskError(Throwable exception) {
        onException(exception);
    }

    /**
     * The sub-task now running finishes, and the following ones are skipped.
     */
    protected void terminateOnError() {
        terminated = true;
    }

    /**
     * Call this before a rerun; the ended flags kept in subTasks are not reset here.
     */
    protected void initTaskStatistics() {
        terminated = false;
        taskStatistics = newStatistics();
    }

    protected void updateTaskStatistics(int started, int succeeded, int tips, int failed) {
        taskStatistics.addRecords(started, succeeded, tips, failed);
    }

    protected void endTaskStatistics(String message) {
        taskStatistics.end(message, false, false);
    }

    /**
     * Stage 10 (stopped) marks the statistics interrupted, -9 with an error.
     */
    protected void errorTaskStatistics(String message) {
        taskStatistics.end(message, stageCode != 10, stageCode == 10);
    }

    public IDataSimpleWorkTaskStatisticStatus getTaskStatus() {
        int ended = 0;
        long[] records = taskStatistics.getTaskProcRecStatistics();
        for (ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo : subTasks) {
            // Example: with three sub-tasks of which the first two have ended, the points are {2,
            // 3}.
            if (workTaskInfo.getValue()) {
                ended++;
            }
            // Nested groups add their own recursive totals index by index, so the records cover
            // the whole tree of groups.
            if (workTaskInfo.getKey() instanceof AbstractBusinessSequenceTaskGroup) {
                long[] subRecords = ((AbstractBusinessSequenceTaskGroup) workTaskInfo.getKey()).getTaskStatus().getTaskProcRecStatistics();
                for (int i = 0; i < records.length; i++) {
                    records[i] += subRecords[i];
                }
            }
        }
        IDataSimpleWorkTaskStatisticStatus status = new IDataSimpleWorkTaskStatisticStatus(new int[] {ended, subTasks.size()}, records);
        IDataSimpleWorkTaskStatisticStatus own = taskStatistics;
        // The snapshot counts as ended only once this group's own statistics have ended, and then
        // it takes their message, error and interrupt flags.
        if (own.isTaskEnd()) {
            status.end(own.getStatusMessage(), own.isWithError(), own.isInterrupt());
        }
        return status;
    }

    private static IDataSimpleWorkTaskStatisticStatus newStatistics() {
        return new IDataSimpleWorkTaskStatisticStatus(new int[2], new long[4]);
    }
}
