/*
 * Holds thread-shared progress counters and an end state for a task. Every method synchronises on
 * the instance, so record increments and the four end fields are read and written as units.
 */
package kd.fi.pa.engine.task.status;

import java.io.Serializable;

/**
 * Progress of a task: points = [sub-tasks done, sub-tasks in all]; record counters = [started, succeeded,
 * succeeded with tips, failed]; the end message; whether it ended, with an error, or interrupted.
 */
public class IDataSimpleWorkTaskStatisticStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] taskStatisticsPoints;
    private final long[] taskProcRecStatistics;
    private String statusMessage;
    private boolean taskEnd;
    private boolean withError;
    private boolean interrupt;

    public IDataSimpleWorkTaskStatisticStatus(int[] taskStatisticsPoints, long[] taskProcRecStatistics) {
        this.taskStatisticsPoints = taskStatisticsPoints;
        // The arrays are kept as given, not copied, so the caller must supply at least four record
        // slots for addRecords.
        this.taskProcRecStatistics = taskProcRecStatistics;
    }

    /**
     * Adds deltas to the running totals; for example [10, 7, 1, 2] plus (5, 5, 0, 0) gives [15,
     * 12, 1, 2].
     */
    public synchronized void addRecords(long started, long succeeded, long tips, long failed) {
        taskProcRecStatistics[0] += started;
        taskProcRecStatistics[1] += succeeded;
        taskProcRecStatistics[2] += tips;
        taskProcRecStatistics[3] += failed;
    }

    public synchronized void end(String statusMessage, boolean withError, boolean interrupt) {
        this.statusMessage = statusMessage;
        this.taskEnd = true;
        this.withError = withError;
        this.interrupt = interrupt;
    }

    public synchronized int[] getTaskStatisticsPoints() {
        // Copies are returned so callers cannot change the stored counters.
        return taskStatisticsPoints.clone();
    }

    public synchronized long[] getTaskProcRecStatistics() {
        return taskProcRecStatistics.clone();
    }

    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    public synchronized boolean isTaskEnd() {
        return taskEnd;
    }

    public synchronized boolean isWithError() {
        return withError;
    }

    public synchronized boolean isInterrupt() {
        return interrupt;
    }
}
