/*
 * Task group that never rethrows: its listener stores the exception in the exception field, and
 * call then returns normally. Stage changes drive the task statistics. They are started before the
 * base initialisation, ended with the result message at stage 9, and ended with an error message
 * at stage -9 or 10.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs one sequence group per execution log, one after another; a failed group does not stop the others.
 */
public class PABusinessManageSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private static final Log logger = LogFactory.getLog(PABusinessManageSequenceTaskGroup.class);

    public PABusinessManageSequenceTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        exceptionListener = this::onTaskError;
        throwException = false;
    }

    @Override
    public void initializeTaskJob() {
        // Runs before the base reset of exception and stage, so the statistics exist by the time
        // the task enters stage 1.
        initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        if (newStageCode == 9) {
            endTaskStatistics(taskResult.getMsg());
        } else if (newStageCode == -9 || newStageCode == 10) {
            errorTaskStatistics(BusinessTaskResult.getErrorMsg());
        }
    }

    @Override
    protected boolean onException(Throwable exception) {
        logger.error(String.format("[FI-PA] TaskExecute Error PABusinessManageSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        // The constructor always sets the listener, so it is not null here.
        return exceptionListener.onError(exception);
    }

    private boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }
}
