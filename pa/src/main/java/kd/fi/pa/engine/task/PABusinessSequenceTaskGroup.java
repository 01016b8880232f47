/*
 * Runs a group of business subtasks in sequence under a model check and a distributed lock, and
 * writes their progress, statistics and final result to an execution log. execute() first refuses
 * to run while a model lock exists for the model's detail table. It then takes the group lock when
 * needLock is set, caches a model-and-log configuration under a key built from the log id, and
 * hands control to the parent's doTaskJob. executeSubTask runs one subtask, counts it by its
 * result code and refreshes the shared taskResult. updateTaskStageCode turns stage changes into
 * execution-log status, result entries and statistics.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * @description 拆分业务子任务并序列执行子任务。子任务结果汇总
 */
public class PABusinessSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private static final Log logger = LogFactory.getLog(PABusinessSequenceTaskGroup.class);

    /**
     * Key of the group's distributed lock; it is also passed to DLockHelper for the message when
     * the lock cannot be taken.
     */
    protected String dLockKey;
    /**
     * When false, the lock object is still created and closed, but tryLock is never called.
     */
    protected boolean needLock;
    /**
     * Supplies the execution log id and analysis model id used for the lock check, the cached
     * configuration and every log update.
     */
    protected ExecutionLogDTO executionLogDTO;

    /**
     * Installs onTaskError as the exception listener, so a reported error is stored in the
     * exception field.
     */
    public PABusinessSequenceTaskGroup(Serializable taskKey, Serializable version, String dLockKey, boolean needLock, ExecutionLogDTO executionLogDTO) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        this.dLockKey = dLockKey;
        this.needLock = needLock;
        this.executionLogDTO = executionLogDTO;
        exceptionListener = this::onTaskError;
        updateReference = false;
        throwException = false;
    }

    @Override
    public void initializeTaskJob() {
        initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
		logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        // execute sets taskResult, including a failed result before it throws, so the value below
        // is the outcome of the whole group.
        execute();
		logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob end groupTask:%s", this));
        return taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
		logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        // Only subtasks that ask for it get their reference updated before they run.
        if (subWorkTask.getUpdateReference()) {
            updateSubTaskReference(subWorkTask);
        }
        try {
            // The first counter is raised before the call, so it still counts a subtask whose call
            // throws.
            updateTaskStatistics(1, 0, 0, 0);
            BusinessTaskResult subBusinessTaskResult = subWorkTask.call();
            processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, subBusinessTaskResult);

            // A null result leaves the outcome counters untouched.
            if (subBusinessTaskResult != null) {
                Long code = subBusinessTaskResult.getCode();
                // getCode returns a Long that is unboxed here, so a null code throws and ends up
                // in the catch below. Code 0 stops the group through terminateOnError and raises
                // the fourth counter. Code 2 raises the third counter, and any other code, such as
                // 1, raises the second.
                if (code == 0L) {
                    terminateOnError();
                    updateTaskStatistics(0, 0, 0, 1);
                }
                else if (code == 2L) {
                    updateTaskStatistics(0, 0, 1, 0);
                }
                else {
                    updateTaskStatistics(0, 1, 0, 0);
                }
            }
        }
        catch (Exception ex) {
            // Any failure in the call or in result processing is reported, then rethrown as a
            // SYSTEM PABusinessException; taskResult is then not refreshed.
            onSubTaskError(ex);
            throw new PABusinessException(ex, PABusinessErrorCodeBox.SYSTEM, "executeSubTask error");
        }
        // Refreshed after each completed subtask, so taskResult always holds the result gathered
        // so far.
        taskResult = processTaskResultFunc.getBasicResult();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        // The parent's stage handling runs before any log write.
        super.updateTaskStageCode(newStageCode);
        Long executeLogId = executionLogDTO.getId();
        // Stage 2 marks the log as processing with the current time. Stage 9 writes the final
        // status and message, and -9 and 10 record a failure. Every other stage only updates the
        // parent.
        switch (newStageCode) {
            case 2: {
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            }
            case 9: {
                // taskResult must be set by stage 9, otherwise this call throws a
                // NullPointerException.
                String endMsg = this.taskResult.getMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId, this.taskResult.getLogStatus(), endMsg, endMsg);
                PALogHelper.createResultEntry(executionLogDTO, this.taskResult.getLogResultStatus());
                endTaskStatistics(endMsg);
                break;
            }
            case -9:
            case 10: {
                // The message comes from a static method of BusinessTaskResult, not from this
                // group's taskResult.
                String errorMsg = BusinessTaskResult.getErrorMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.FAILURE.getCodeString(), errorMsg, errorMsg);
                PALogHelper.createResultEntry(executionLogDTO, false);
                errorTaskStatistics(errorMsg);
                break;
            }
            default: {
                break;
            }
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        }
        // Unless the listener is replaced, this ends in onTaskError and returns true.
        return exceptionListener.onError(exception);
    }

    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }

    /**
     * 模型级并发限制：先检查模型锁，再在分布式锁内执行子任务
     */
    private void execute() {
        // 模型锁外部前置检查
        String modelLockKey = getModelLockKey();
        // Fails fast, before the group lock is requested, while another operation holds the model
        // lock. taskResult is set to failed first, so the failure is recorded even though the
        // exception propagates.
        if (DLockHelper.existsMLock(modelLockKey)) {
            PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, String.format("model lock key:%s, dLockInfoMsg:[FI-PA]model query data", modelLockKey));
            taskResult = BusinessTaskResult.failed(paBusinessException);
            if (logger.isErrorEnabled()) {
                logger.error(String.format("[FI-PA] TaskExecute Model query data, molde lock key:%s, msg:%s",
                        modelLockKey, "[FI-PA] Business Execute"));
            }
            throw paBusinessException;
        }
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // try-with-resources closes the lock on every exit, including the throws below.
        try (DLock dLock = DLock.create(dLockKey, "[FI-PA] Business Execute")) {
            // Waits up to 3000 ms for the lock and then fails with a message describing the
            // current lock.
            if (needLock && !dLock.tryLock(3000L)) {
                String dLockInfoMsg = DLockHelper.getDLockInfoMsg(dLockKey);
                PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, String.format("tryLock error dLockKey:%s, dLockInfoMsg:%s", dLockKey, dLockInfoMsg));
                taskResult = BusinessTaskResult.failed(paBusinessException);
                throw paBusinessException;
            }
            // 往缓存放入配置
            String configKey = FieldUtil.configFormat(executionLogDTO.getId().toString());
            // The configuration is serialized into the distributed cache for 14400 seconds before
            // any subtask runs.
            DistributeCacheUtil.put(configKey, SerializationUtils.toByte(configDTOManager), 14400);
            logger.info("[FI-PA] TaskExecute Before exec task job, put config into cache, configKey is " + configKey + ", timeout param is 14400s");
            try {
                // A failure in the parent's job is recorded as a failed taskResult and then
                // rethrown.
                taskResult = super.doTaskJob();
            } catch (Exception e) {
                taskResult = BusinessTaskResult.failed(e);
                throw e;
            } finally {
                logger.info("[FI-PA] TaskExecute After exec task job, into finally block");
            }
        }
    }

    private ConfigDTOManager getConfigDTOManager() {
        Long analysisModelId = executionLogDTO.getAnalysisModel();
        Long logId = executionLogDTO.getId();
        ConfigDTOManager configDTOManager = new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(analysisModelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
        return configDTOManager;
    }

    private String getModelLockKey() {
        // The model lock key comes from the model's table number: for example, a table number is
        // turned into a detail entity name, and that name into the lock key.
        DynamicObject modelObj = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter[] {new QFilter("id", "=", executionLogDTO.getAnalysisModel())});
        String tableNumber = modelObj.getString("tablenumber");
        return DLockHelper.getMLockKey(PACommonConstans.buildDetailEntityName(tableNumber));
    }
}
