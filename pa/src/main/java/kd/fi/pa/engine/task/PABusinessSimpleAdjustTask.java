/*
 * Runs one adjustment through PaExecutor inside a platform transaction and mirrors the task stages
 * onto the adjust log's status. Stage 2 sets processing, stage 9 sets the result's own log status,
 * and stage -9 or 10 sets failure.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.executor.PaExecutor;
import kd.fi.pa.helper.PALogHelper;

/**
 * Applies one adjust bill in a transaction and moves its adjust log through the stages.
 */
public class PABusinessSimpleAdjustTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleAdjustTask.class);

    protected Long adjustLogId;
    protected Long adjustPk;
    protected Long executeLogId;

    public PABusinessSimpleAdjustTask(Serializable taskKey, Long adjustLogId, Long adjustPk, Long executeLogId) {
        super(taskKey);
        this.adjustLogId = adjustLogId;
        this.adjustPk = adjustPk;
        this.executeLogId = executeLogId;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        // Any exception from the adjust is logged, the transaction is marked for rollback, and the
        // exception becomes a failed result. call therefore still reaches stage 9 and writes that
        // result's log status. Stage -9 arises only from failures outside this inner try, such as
        // opening the transaction.
        try (TXHandle txHandle = TX.required("adjustExecute")) {
            try {
                PaExecutor.adjust(adjustPk, executeLogId);
                taskResult = BusinessTaskResult.succeed();
            } catch (Exception ex) {
                onException(ex);
                txHandle.markRollback();
                taskResult = BusinessTaskResult.failed(ex);
            }
        }
        return taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // Stage 1 is set directly by initializeTaskJob, so the log is first touched here, when the
        // work starts.
        if (newStageCode == 2) {
            PALogHelper.updateAdjustExecuteLogStatus(adjustLogId, PASyncLogStatusEnum.PROCESSING.getCodeString());
        } else if (newStageCode == 9) {
            PALogHelper.updateAdjustExecuteLogStatus(adjustLogId, taskResult.getLogStatus());
        } else if (newStageCode == -9 || newStageCode == 10) {
            PALogHelper.updateAdjustExecuteLogStatus(adjustLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
        }
    }

    @Override
    protected boolean onException(Throwable exception) {
        logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleAdjustTask Msg=%s", exception.getMessage()), exception);
        // With no listener set, which is the default, this reports the exception as handled.
        return null == exceptionListener || exceptionListener.onError(exception);
    }
}
