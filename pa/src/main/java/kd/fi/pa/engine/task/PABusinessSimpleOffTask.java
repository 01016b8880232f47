/*
 * Runs a single write-off rule for an execution log inside a required transaction and returns a
 * success or failure result. getRule chooses the rule type from the log's write-off type, and
 * createAction picks the action that matches the rule's class.
 */
package kd.fi.pa.engine.task;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.action.BatchWriteOffAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.engine.service.RuleServiceFactory;

/**
 * @description 简单单任务，在事务中执行核销规则
 */
public class PABusinessSimpleOffTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleOffTask.class);

    protected ExecutionLogDTO executionLogDTO;

    public PABusinessSimpleOffTask(Object taskKey, ExecutionLogDTO executionLogDTO) {
        super(taskKey);
        this.executionLogDTO = executionLogDTO;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob begin");
        ExecutorLog executorLog = getExecutorLog();
        // On any exception the transaction is marked for rollback, so the write-off work done
        // inside it is not committed when the handle closes.
        try (TXHandle txHandle = TX.required("offExecute")) {
            try {
                IRule offRule = getRule();
                // For an unrecognised write-off type there is no rule, so taskResult keeps its
                // earlier value, which may be null.
                if (offRule != null) {
                    IPaAction action = createAction(offRule);
                    action.execute(offRule, executorLog);
                    taskResult = BusinessTaskResult.succeed(executorLog);
                }
            } catch (Exception ex) {
                // The exception is logged and reported, then swallowed: the caller sees a failed
                // result, not a throw.
                onException(ex);
                txHandle.markRollback();
                taskResult = BusinessTaskResult.failed(ex);
            }
        }
        logger.info("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob end");
        return taskResult;
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleOffTask Msg=%s", exception.getMessage()), exception);
        }
        // With no listener set, this returns true.
        return null == exceptionListener || exceptionListener.onError(exception);
    }

    private IRule getRule() {
        char offType = executionLogDTO.getWriteOffType();
        // Types '1' and '2' both build the once write-off rule, '0' builds the batch rule, and any
        // other character gives null.
        if ('1' == offType || '2' == offType) {
            return RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLogDTO);
        } else if ('0' == offType) {
            return RuleServiceFactory.getBatchWriteOffRule().createModel(executionLogDTO);
        }
        return null;
    }

    private ExecutorLog getExecutorLog() {
        ExecutorLog executorLog = ExecutorLog.getInstance();
        // Ties the executor log to this execution log id before it is passed to the action.
        executorLog.setLogId(executionLogDTO.getId());
        return executorLog;
    }

    private IPaAction createAction(IRule rule) {
        // Any rule that is not an OnceWriteOffRule gets the batch action.
        if (rule instanceof OnceWriteOffRule) {
            return new OnceWriteOffAction();
        } else {
            return new BatchWriteOffAction();
        }
    }
}
