/*
 * Runs one derivation or allocation rule for an execution and, when asked, a summary calculation
 * after it. doTaskJob calls execute, which loads the config manager that
 * PABusinessSequenceTaskGroup cached under the execution log id, runs ruleExec and then
 * sumCalExec, and stores the outcome in taskResult. taskInstUpdate wraps each step, writing DOING
 * before it and DONE or FAILED after it. Step failures are caught and kept as a failed taskResult,
 * not rethrown. Stage changes update the rule execution log, and stage 9 reads taskResult.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.SubTaskInstStatusEnum;
import kd.fi.pa.helper.PALogHelper;

/**
 * @description 简单单任务，执行派生或分摊规则，需要时再做汇总计算
 */
public class PABusinessSimpleRuleTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleRuleTask.class);

    /**
     * executeLogId builds the cache key for the shared config and is set on the executor log.
     * executeRuleLogId is the row that updateTaskStageCode writes.
     */
    protected Long executeLogId;
    protected Long executeRuleLogId;
    protected Long ruleId;
    protected String ruleType;
    protected Long businessRuleId;
    protected Set<Long> accountIdSet;
    /**
     * isSummary decides whether the summary step runs after a successful rule step.
     */
    protected boolean isSummary;
    /**
     * This is three-valued. Only TRUE turns on sub-task status writes and keeps the UUIDs and
     * names passed to the constructor. Null and FALSE both fall back to fixed values.
     */
    protected Boolean taskInstResult;
    protected int taskCount;
    protected int ruleTaskIndex;
    protected String ruleTaskUUID;
    protected String ruleTaskName;
    /**
     * This is a JSON object that carries "taskId" and "subTaskId" for the rule step's sub-task
     * instance.
     */
    protected String registerRuleSubTaskResult;

    /**
     * These four fields do for the summary step what the rule-step fields above do.
     */
    protected int sumCalTaskIndex;
    protected String sumCalTaskUUID;
    protected String sumCalTaskName;
    protected String registerSumCalSubTaskResult;

    /**
     * Arguments are stored as given, with no checks. accountIdSet is assigned without copying, so
     * later changes to the caller's set are seen here.
     */
    public PABusinessSimpleRuleTask(Serializable taskKey, Long executeLogId, Long executeRuleLogId, Long ruleId,
                                    String ruleType, Long businessRuleId, Set<Long> accountIdSet, boolean isSummary,
                                    Boolean taskInstResult, int taskCount, int ruleTaskIndex, String ruleTaskUUID,
                                    String ruleTaskName, String registerRuleSubTaskResult, int sumCalTaskIndex,
                                    String sumCalTaskUUID, String sumCalTaskName, String registerSumCalSubTaskResult) {
        super(taskKey);
        this.executeLogId = executeLogId;
        this.executeRuleLogId = executeRuleLogId;
        this.ruleId = ruleId;
        this.ruleType = ruleType;
        this.businessRuleId = businessRuleId;
        this.accountIdSet = accountIdSet;
        this.isSummary = isSummary;
        this.taskInstResult = taskInstResult;
        this.taskCount = taskCount;
        this.ruleTaskIndex = ruleTaskIndex;
        this.ruleTaskUUID = ruleTaskUUID;
        this.ruleTaskName = ruleTaskName;
        this.registerRuleSubTaskResult = registerRuleSubTaskResult;

        this.sumCalTaskIndex = sumCalTaskIndex;
        this.sumCalTaskUUID = sumCalTaskUUID;
        this.sumCalTaskName = sumCalTaskName;
        this.registerSumCalSubTaskResult = registerSumCalSubTaskResult;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob begin simpleTask:%s", this));
        // execute sets taskResult on every path except when the config is missing; that path
        // throws before any result is stored.
        execute();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob end simpleTask:%s", this));
        return taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        // The base stage handling runs first, and then the rule log is updated for stages 2, 9, -9
        // and 10.
        super.updateTaskStageCode(newStageCode);

        switch (newStageCode) {
            case 2: {
                // These are the same stage codes as in the group task, applied to the rule log.
                // Stage 9 takes its status from taskResult.
                PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            }
            case 9: {
                // taskResult is non-null here whenever execute returned normally, because both of
                // its normal exits assign it.
                PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, this.taskResult.getLogStatus());
                break;
            }
            case -9:
            case 10: {
                PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                break;
            }
            default: {
                break;
            }
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleRuleTask Msg=%s", exception.getMessage()), exception);
        }
        // With no listener, the exception is reported as handled by returning true. execute
        // ignores this return value either way.
        return null == exceptionListener || exceptionListener.onError(exception);
    }

    /**
     * 执行过程：先执行规则，需要汇总时再执行汇总计算，并更新对应子任务实例状态
     */
    protected void execute() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // The config comes from the cache written by the group task. If the key is missing, this
        // throws instead of returning a failed result.
        if (configDTOManager == null) {
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "configDTOManager is null");
        }
        // Without a registered task instance, the constructor's UUIDs and names are replaced by
        // fixed values.
        if (taskInstResult == null || taskInstResult == false) {
            // These fixed UUIDs and names are what the algorithm services receive as the task
            // identity when no task instance exists.
            ruleTaskUUID = "pa_business_ruleexec";
            ruleTaskName = ResManager.loadKDString("盈利能力分析业务处理-规则执行", "PABusinessSimpleRuleTask_0",
                "fi-pa-business");
            sumCalTaskUUID = "pa_business_sumcal";
            sumCalTaskName = ResManager.loadKDString("盈利能力分析业务处理-汇总计算", "PABusinessSimpleRuleTask_1",
                "fi-pa-business");
        }

        // If the rule step fails, FAILED is recorded with the message and the method returns
        // early, so the summary step never runs.
        try {
            // An exception from the DONE update is also caught below and turns the step into
            // FAILED.
            taskInstUpdate(registerRuleSubTaskResult, ruleTaskIndex, taskCount, SubTaskInstStatusEnum.DOING, null);
            ruleExec(configDTOManager);
            taskInstUpdate(registerRuleSubTaskResult, ruleTaskIndex, taskCount, SubTaskInstStatusEnum.DONE, null);
            // If isSummary is false, this success is the task's final result.
            taskResult = BusinessTaskResult.succeed();
        } catch (Exception ex) {
            taskInstUpdate(registerRuleSubTaskResult, ruleTaskIndex, taskCount, SubTaskInstStatusEnum.FAILED, ex.getMessage());
            // The failure is logged and kept in taskResult. The group then sees a result with a
            // code, not a thrown exception.
            onException(ex);
            taskResult = BusinessTaskResult.failed(ex);
            return;
        }

        // The summary step runs only after the rule step succeeded, and its outcome overwrites
        // taskResult.
        if (isSummary) {
            try {
                taskInstUpdate(registerSumCalSubTaskResult, sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.DOING, null);
                sumCalExec(configDTOManager);
                taskInstUpdate(registerSumCalSubTaskResult, sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.DONE, null);
                // A successful summary step replaces the rule step's result with a fresh success.
                // A failed one replaces it with a failed result.
                taskResult = BusinessTaskResult.succeed();
            } catch (Exception ex) {
                taskInstUpdate(registerSumCalSubTaskResult, sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.FAILED, ex.getMessage());
                onException(ex);
                taskResult = BusinessTaskResult.failed(ex);
            }
        }
    }

    private void ruleExec(ConfigDTOManager configDTOManager) {
        // The executor log gets this task's log, rule-log, business-rule and account ids before
        // the cached log config is parsed into it.
        ExecutorLog executorLog = ExecutorLog.getInstance();
        executorLog.setLogId(executeLogId);
        executorLog.setAccountIdSet(accountIdSet);
        executorLog.setRuleExecutionLogId(executeRuleLogId);
        executorLog.setBusinessRuleId(businessRuleId);

        // The group task always puts a LOG entry before caching, so a config read from that cache
        // has one.
        LogConfigDTO logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        // The cached log config is applied to the executor log before the rule runs.
        logConfigDTO.parseExecutorLog(executorLog);

        // "A" runs derivation and "B" runs allocation. Any other value runs nothing and raises no
        // error. A null ruleType throws from the switch, and that is caught above as a rule
        // failure.
        switch (ruleType) {
            case "A" :
                // The rule model is built from ruleId and cast to DerivationRule. A ruleId of the
                // other kind would fail here with a ClassCastException, which counts as a rule
                // failure.
                DerivationRule derivationRule = (DerivationRule) RuleServiceFactory.getDerivationRule().createModel(ruleId);
                DerivationRuleConfigDTO derivationRuleConfigDTO = new DerivationRuleConfigDTO(derivationRule);
                // The rule config is added to the manager that the algorithm service receives.
                configDTOManager.putConfig(ConfigDTOEnum.DERIVATION, derivationRuleConfigDTO);
                DerivationAlgoXService derivationAlgoXService = new DerivationAlgoXService();
                derivationAlgoXService.execute(configDTOManager, ruleTaskUUID, ruleTaskName);
                break;
            case "B":
                // This mirrors the derivation branch. The model is cast to AllocationRule and
                // stored under ALLOCATION before the allocation service runs.
                AllocationRule allocationRule = (AllocationRule) RuleServiceFactory.getAllocationRule().createModel(ruleId);
                AllocationRuleConfigDTO allocationRuleConfigDTO = new AllocationRuleConfigDTO(allocationRule);
                configDTOManager.putConfig(ConfigDTOEnum.ALLOCATION, allocationRuleConfigDTO);
                AllocationAlgoXService allocationAlgoXService = new AllocationAlgoXService();
                allocationAlgoXService.execute(configDTOManager, ruleTaskUUID, ruleTaskName);
                break;
        }
    }

    private void sumCalExec(ConfigDTOManager configDTOManager) {
        // This repeats the caller's check, so calling sumCalExec with isSummary false does
        // nothing.
        if (isSummary) {
            SummaryCalculateAlgoXService summaryCalculateAlgoXService = new SummaryCalculateAlgoXService();
            summaryCalculateAlgoXService.execute(configDTOManager, sumCalTaskUUID, sumCalTaskName);
        }
    }

    private void taskInstUpdate(String resultJson, int taskIndex, int taskCount,
                                SubTaskInstStatusEnum subTaskInstStatusEnum, String subTaskComment) {
        // Sub-task status is written only when taskInstResult is true. A null or empty JSON string
        // or result map skips the update silently.
        if (taskInstResult != null && taskInstResult == true) {
            if (resultJson == null || resultJson.isEmpty()) {
                return;
            }
            // The string is parsed into a plain Map. Each entry is then cast directly, so a value
            // that is not a Long fails with ClassCastException.
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(resultJson, Map.class);
            if (resultMap == null || resultMap.isEmpty()) {
                return;
            }
            // The result JSON must carry "taskId" and "subTaskId" entries.
            Long taskId = (Long) resultMap.get("taskId");
            Long subTaskId = (Long) resultMap.get("subTaskId");
            String subTaskStatus = subTaskInstStatusEnum.getCodeString();
            // subTaskComment is null for DOING and DONE. For FAILED it is the exception message
            // from the step.
            TaskInstMService.updateSubTask(taskIndex, taskCount, taskId, subTaskId, subTaskStatus, subTaskComment);
        }
    }

    private ConfigDTOManager getConfigDTOManager() {
        // The key is derived from the execution log id in the same way the group task derives it.
        // A task given the same executeLogId therefore reads the entry the group wrote.
        String configKey = FieldUtil.configFormat(executeLogId.toString());
        logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX, configkey is " + configKey);
        // 先延长缓存失效时间
        DistributeCacheUtil.expireAfter(configKey, 14400);
        byte[] configDTOManagerBytes = DistributeCacheUtil.get(configKey, byte[].class);
        // A null here means the key expired or was never written; execute turns that into an
        // exception.
        if (configDTOManagerBytes == null) {
            return null;
        }
        // The bytes are deserialized into a new manager for this task. ruleExec then adds its rule
        // config to that manager only, and the cached bytes stay unchanged.
        return (ConfigDTOManager) SerializationUtils.fromByte(configDTOManagerBytes);
    }
}
