/*
 * Turns execution log records into a tree of background work tasks, submits it to the data work
 * task manager and returns the key of the submitted root task. Each work overload validates its
 * input, assigns ids to the execution logs and persists them through PALogHelper, optionally
 * registers subtasks on the task instance, then builds one sequence group per log. The children of
 * a group depend on the log's execution mode: one rule task per entry, one adjust task per
 * business id, or a single write-off task. createTaskInst must run before createBusinessTask,
 * because rule tasks read the subtask index, UUID, name and registration result that it writes
 * onto the entries.
 */
package kd.fi.pa.engine.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.IDataAbstractWorkTask;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.PABusinessManageSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSimpleAdjustTask;
import kd.fi.pa.engine.task.PABusinessSimpleOffTask;
import kd.fi.pa.engine.task.PABusinessSimpleRuleTask;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.SubTaskInstStatusEnum;
import kd.fi.pa.helper.PALogHelper;

public class TaskExecuteEngineService extends AbstractEngineService {

    private static final Log logger = LogFactory.getLog(TaskExecuteEngineService.class);

    /**
     * Returns false instead of throwing, so that work can log the failure and raise a single check
     * error. The collection itself must be non-null, because only its emptiness is tested.
     */
    public boolean check(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        if (executionLogDTOList.isEmpty()) {
            logger.error("[FI-PA] TaskExecuteEngineService executionLogDTOList is empty");
            return false;
        }
        if (taskInst == null) {
            logger.error("[FI-PA] TaskExecuteEngineService taskInst is null");
            return false;
        }
        return true;
    }

    /**
     * Single-record variant of the batch check, used by the single-log work overload.
     */
    public boolean check(ExecutionLogDTO executionLogDTO, TaskInst taskInst) {
        if (executionLogDTO == null) {
            logger.error("[FI-PA] TaskExecuteEngineService executionLogDTO is null");
            return false;
        }
        if (taskInst == null) {
            logger.error("[FI-PA] TaskExecuteEngineService taskInst is null");
            return false;
        }
        return true;
    }

    /**
     * Each log gets its own business group, and all of the groups are children of one manage task.
     * The returned key is that manage task's key. A failed check, or logs that cannot be
     * persisted, end the call with PABusinessException before anything is submitted.
     */
    public String work(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        if (!check(executionLogDTOList, taskInst)) {
            logger.error("[FI-PA] TaskExecuteEngineService task check failed");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "check error");
        }
        //生成日志 ID
        PALogHelper.genExecutionLogId(executionLogDTOList);
        // A null result from persisting the logs stops the call before any subtask is registered
        // or any task is submitted.
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }
        //登记任务实例的子任务
        try {
            // A failure while registering subtasks is only logged and the tasks are still
            // submitted. Entries handled before the failure keep the subtask data written to them,
            // and later entries are left as they were.
            createTaskInst(executionLogDTOList, taskInst);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute createTaskInst error", e);
            }
        }
        // 管理任务负责批量提交业务处理任务
        PABusinessManageSequenceTaskGroup businessManageTask = createBusinessManageTask();
        // Groups are added in the collection's iteration order, and the manage task is a sequence
        // group over them.
        for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
            //创建程序任务，分组的维度可以分为【日志task，规则task】
            PABusinessSequenceTaskGroup businessTask = createBusinessTask(executionLogDTO);
            businessManageTask.addSubTask(businessTask);
        }
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();
        //提交业务处理主任务
        dataWorkTaskManager.submit(businessManageTask);
        // The key is "Manage_" followed by the current epoch milliseconds, as built in
        // createBusinessManageTask.
        return businessManageTask.getTaskKey().toString();
    }

    /**
     * Same steps as the batch overload, but the business group is submitted directly with no
     * manage task, so the returned key is the group's "Business_" key.
     */
    public String work(ExecutionLogDTO executionLogDTO, TaskInst taskInst) {
        if (!check(executionLogDTO, taskInst)) {
            logger.error("[FI-PA] TaskExecuteEngineService task check failed");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "check error");
        }
        //生成日志 ID,做成兼容模式
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        PALogHelper.genExecutionLogId(executionLogDTOList);
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }
        //登记任务实例的子任务
        try {
            createTaskInst(executionLogDTOList, taskInst);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute createTaskInst error", e);
            }
        }
        //创建程序任务，分组的维度可以分为【日志task，规则task】
        PABusinessSequenceTaskGroup businessTask = createBusinessTask(executionLogDTO);
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();
        dataWorkTaskManager.submit(businessTask);
        return businessTask.getTaskKey().toString();
    }

    /**
     * For each log, copies the task instance's request id and result flag onto the log. Only when
     * the flag is true does it count and register subtasks. Example: entries A (not summary), B
     * (summary) and C (summary) give count 3 + 2 = 5, with indices A=1, B=2, B's summary=3, C=4
     * and C's summary=5. Each summary step is registered directly after its rule step.
     */
    private void createTaskInst(Collection<ExecutionLogDTO> executionLogDTOList, TaskInst taskInst) {
        for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
            // The flag and the request id come from the task instance, so they are the same for
            // every log in the loop.
            boolean taskInstResult = taskInst.isTaskInstResult();
            Long requestId = taskInst.getRequestId();
            Long orgId = executionLogDTO.getOrgField();
            Long periodId = executionLogDTO.getStartPeriod();
            List<ExecutionLogEntryDTO> entryDTOList = executionLogDTO.getEntry();
            executionLogDTO.setRequestId(requestId);
            executionLogDTO.setTaskInstResult(taskInstResult); // 任务实例结果
            if (taskInstResult) {
                // The total is computed before any registration, because every registerSubTask
                // call receives it together with its own index.
                int count = entryDTOList.size();
                for (ExecutionLogEntryDTO entryDto : entryDTOList) {
                    boolean isSummary = entryDto.isSummary();
                    if (isSummary) {
                        ++count; // 串行叠加记录一次汇总计算
                    }
                }
                executionLogDTO.setTaskCount(count); // 记录子任务数量
                // The index is shared by rule steps and summary steps, so numbering runs across
                // both kinds without gaps.
                int index = 0; // 自增变量
                for (ExecutionLogEntryDTO executionLogEntryDTO : entryDTOList) {
                    //创建规则明细步骤任务
                    index++;
                    String ruleType = executionLogEntryDTO.getRuleType();
                    String stepName = executionLogEntryDTO.getStepName();
                    // Each subtask gets a fresh random UUID. The UUID is stored on the entry so
                    // that the rule task can later refer to the same registered subtask.
                    String ruleTaskUUID = UUID.randomUUID().toString();
                    // Rule type "A" selects one label and any other non-null value selects the
                    // other. A null rule type throws here, and the exception is caught and logged
                    // by work.
                    String ruleTypeName = ruleType.equals("A") ? ResManager.loadKDString("推导",
                            "TaskExecuteEngineService_0", "fi-pa-business") : ResManager.loadKDString("分摊",
                            "TaskExecuteEngineService_1", "fi-pa-business");
                    String ruleTaskName = String.format(ResManager.loadKDString("业务处理-%1$s-%2$s",
                            "TaskExecuteEngineService_2", "fi-pa-business"),
                            ruleTypeName, stepName);
                    GenericServiceResult<String> registerRuleSubTaskResult = TaskInstMService.registerSubTask(index, count,
                            requestId, orgId, periodId, ruleTaskUUID, ruleTaskName, SubTaskInstStatusEnum.PREPARE.getCodeString());
                    executionLogEntryDTO.setRuleTaskIndex(index); // 规则执行日志明细信息
                    executionLogEntryDTO.setRuleTaskUUID(ruleTaskUUID);
                    executionLogEntryDTO.setRuleTaskName(ruleTaskName);
                    // Only the data string of the registration result is kept. It travels through
                    // the rule log into the rule task.
                    executionLogEntryDTO.setRegisterRuleSubTaskResult(registerRuleSubTaskResult.getData());
                    boolean isSummary = executionLogEntryDTO.isSummary();
                    if (isSummary) {
                        //创建汇总计算步骤任务
                        index++;
                        String sumCalTaskUUID = UUID.randomUUID().toString();
                        String sumCalTaskName = ResManager.loadKDString("汇总计算", "TaskExecuteEngineService_3",
                                "fi-pa-business");
                        GenericServiceResult<String> registerSumCalSubTaskResult = TaskInstMService.registerSubTask(index, count,
                                requestId, orgId, periodId, sumCalTaskUUID, sumCalTaskName, SubTaskInstStatusEnum.PREPARE.getCodeString());
                        executionLogEntryDTO.setSumCalTaskIndex(index); // 汇总计算执行日志信息
                        executionLogEntryDTO.setSumCalTaskUUID(sumCalTaskUUID);
                        executionLogEntryDTO.setSumCalTaskName(sumCalTaskName);
                        executionLogEntryDTO.setRegisterSumCalSubTaskResult(registerSumCalSubTaskResult.getData());
                    }
                }
            }
        }
    }

    /**
     * The second constructor argument is passed as null.
     */
    private PABusinessManageSequenceTaskGroup createBusinessManageTask() {
        //创建管理任务
        String taskKey = "Manage_" + System.currentTimeMillis();
        return new PABusinessManageSequenceTaskGroup(taskKey, null);
    }

    /**
     * The group carries the log's key as its lock key and the whole log DTO. Its child tasks come
     * from batchCreateSimpleTask in the order that method returns them.
     */
    private PABusinessSequenceTaskGroup createBusinessTask(ExecutionLogDTO executionLogDTO) {
        //创建日志任务
        String taskKey = "Business_" + System.currentTimeMillis();
        String dLockKey = executionLogDTO.getKey();
        // A null need-lock value is treated as true, so locking is disabled only by an explicit
        // false.
        boolean needLock = (executionLogDTO.getNeedLock() == null || executionLogDTO.getNeedLock());
        PABusinessSequenceTaskGroup
                groupTask = new PABusinessSequenceTaskGroup(taskKey, null, dLockKey, needLock, executionLogDTO);
        //为日志task创建规则task
        List<IDataAbstractWorkTask<BusinessTaskResult>> paSimpleRuleWorkTasks = batchCreateSimpleTask(executionLogDTO);
        //添加规则task
        for (IDataAbstractWorkTask<BusinessTaskResult> simpleTask : paSimpleRuleWorkTasks) {
            groupTask.addSubTask(simpleTask);
        }
        return groupTask;
    }

    /**
     * Switching on a null execution mode throws NullPointerException. Any mode other than the
     * three handled returns an empty list, which leaves the group with no child tasks.
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleTask(ExecutionLogDTO executionLogDTO) {
        ExecutionModeEnum executionMode = executionLogDTO.getExecutionMode();
        switch (executionMode) {
            case execute:
                return batchCreateSimpleRuleTask(executionLogDTO);
            case adjust:
                return batchCreateSimpleAdjustTask(executionLogDTO);
            case writeOff:
                return batchCreateSimpleOffTask(executionLogDTO);
            default:
                break;
        }
        return new ArrayList<>();
    }

    /**
     * Works in two passes. It first builds and persists one rule execution log per entry, then
     * creates one rule task per persisted log, so that each task carries the id generated for its
     * log.
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleRuleTask(ExecutionLogDTO executionLogDTO) {
        //创建rule日志
        Long executeLogId = executionLogDTO.getId();
        List<ExecutionLogEntryDTO> executionLogDTOEntry = executionLogDTO.getEntry();
        int taskCount = executionLogDTO.getTaskCount(); // 规则子任务信息
        Boolean taskInstResult = executionLogDTO.getTaskInstResult();
        List<RuleExecutionLogDTO> executionRuleLogList = new ArrayList<>(executionLogDTOEntry.size());
        for (ExecutionLogEntryDTO entryDto : executionLogDTOEntry) {
            String stepName = entryDto.getStepName();
            String ruleType = entryDto.getRuleType();
            Long ruleId = entryDto.getRuleId();
            Long businessRuleId = entryDto.getBelongBusinessRuleId();
            boolean isSummary = entryDto.isSummary();
            BigDecimal sendRate = entryDto.getSendRate();
            Date executeTime = new Date();
            // The execution date and the detail time are taken separately for each entry, at the
            // moment its log object is built.
            Long detailTime = System.currentTimeMillis(); // 规则执行时间记录为规则明细任务创建的时间
            // 规则执行日志信息
            int ruleTaskIndex = entryDto.getRuleTaskIndex();
            String ruleTaskUUID = entryDto.getRuleTaskUUID();
            String ruleTaskName = entryDto.getRuleTaskName();
            String registerRuleSubTaskResult = entryDto.getRegisterRuleSubTaskResult();
            // 汇总计算执行日志信息
            int sumCalTaskIndex = entryDto.getSumCalTaskIndex();
            String sumCalTaskUUID = entryDto.getSumCalTaskUUID();
            String sumCalTaskName = entryDto.getSumCalTaskName();
            String registerSumCalSubTaskResult = entryDto.getRegisterSumCalSubTaskResult();
            RuleExecutionLogDTO ruleExecutionLogDTO = new RuleExecutionLogDTO(executeLogId, stepName,
                    ruleType, ruleId, businessRuleId, isSummary, sendRate, PASyncLogStatusEnum.NEW,
                    executeTime, detailTime,
                    ruleTaskIndex, ruleTaskUUID, ruleTaskName, registerRuleSubTaskResult,  // 规则明细子任务信息
                    sumCalTaskIndex, sumCalTaskUUID, sumCalTaskName, registerSumCalSubTaskResult);  // 计算子任务信息
            executionRuleLogList.add(ruleExecutionLogDTO);
        }
        //生成日志 ID
        PALogHelper.genExecutionRuleLogId(executionRuleLogList);
        //创建rule日志
        Object[] executionRuleLogArr = PALogHelper.createRuleExecutionLog(executionRuleLogList);
        // A null result from persisting the rule logs aborts task creation. The exception
        // propagates out of work after the execution logs have already been created.
        if (executionRuleLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionRuleLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionRuleLogArr empty error");
        }

        // The account map must be non-null. A business rule id with no entry in it gives the task
        // null account ids.
        Map<Long, Set<Long>> accountMap = executionLogDTO.getAccountMap();

        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionRuleLogList.size());
        for (RuleExecutionLogDTO ruleExecutionLogDTO : executionRuleLogList) {
            // All rule tasks built in the same millisecond share this key text.
            String taskKey = "Rule_" + System.currentTimeMillis();
            Long executionRuleLogId = ruleExecutionLogDTO.getId();
            Long ruleId = ruleExecutionLogDTO.getRuleId();
            String ruleType = ruleExecutionLogDTO.getRuleType();
            Long businessRuleId = ruleExecutionLogDTO.getBusinessRuleId();
            Set<Long> accountIds = accountMap.get(businessRuleId);
            boolean isSummary = ruleExecutionLogDTO.isSummary();
            // 规则执行日志信息
            int ruleTaskIndex = ruleExecutionLogDTO.getRuleTaskIndex();
            String ruleTaskUUID = ruleExecutionLogDTO.getRuleTaskUUID();
            String ruleTaskName = ruleExecutionLogDTO.getRuleTaskName();
            String registerRuleSubTaskResult = ruleExecutionLogDTO.getRegisterRuleSubTaskResult();
            // 汇总计算执行日志信息
            int sumCalTaskIndex = ruleExecutionLogDTO.getSumCalTaskIndex();
            String sumCalTaskUUID = ruleExecutionLogDTO.getSumCalTaskUUID();
            String sumCalTaskName = ruleExecutionLogDTO.getSumCalTaskName();
            String registerSumCalSubTaskResult = ruleExecutionLogDTO.getRegisterSumCalSubTaskResult();
            // 系统任务相关信息
            PABusinessSimpleRuleTask simpleTask = new PABusinessSimpleRuleTask(taskKey, executeLogId, executionRuleLogId, ruleId, ruleType,
                    businessRuleId, accountIds, isSummary, taskInstResult, taskCount,
                    ruleTaskIndex, ruleTaskUUID, ruleTaskName, registerRuleSubTaskResult,
                    sumCalTaskIndex, sumCalTaskUUID, sumCalTaskName, registerSumCalSubTaskResult);
            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * Creates one adjust log per business id, with status NEW and two trailing fields null,
     * persists the logs, then builds one adjust task per persisted log, linked to the parent
     * execution log id.
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleAdjustTask(ExecutionLogDTO executionLogDTO) {
        //创建adjust日志
        Long executeLogId = executionLogDTO.getId();
        List<Long> businessIdList = executionLogDTO.getBusinessIdList();
        List<AdExecutionLogDTO> executionAdjustLogList = new ArrayList<>(businessIdList.size());
        for (Long businessId : businessIdList) {
            AdExecutionLogDTO adExecutionLogDTO =
                    new AdExecutionLogDTO(executeLogId, businessId, PASyncLogStatusEnum.NEW, new Date(), null, null);
            // The detail time is set after construction, separately for each log.
            adExecutionLogDTO.setDetailTime(System.currentTimeMillis());
            executionAdjustLogList.add(adExecutionLogDTO);
        }
        //生成日志 ID
        PALogHelper.genExecutionAdjustLogId(executionAdjustLogList);
        //创建adjust日志
        Object[] executionAdjustLogArr = PALogHelper.createAdjustExecutionLog(executionAdjustLogList);
        if (executionAdjustLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] TaskExecute ExecutionAdjustLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionAdjustLogArr empty error");
        }

        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionAdjustLogList.size());
        for (AdExecutionLogDTO executionAdjustLog : executionAdjustLogList) {
            String taskKey = "Adjust_" + System.currentTimeMillis();
            Long adjustLogId = executionAdjustLog.getId();
            Long adjustPk = executionAdjustLog.getAdjustPk();
            PABusinessSimpleAdjustTask simpleTask = new PABusinessSimpleAdjustTask(taskKey, adjustLogId, adjustPk, executeLogId);
            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * Creates no log rows. The whole execution log DTO is handed to a single write-off task.
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleOffTask(ExecutionLogDTO executionLogDTO) {
        String taskKey = "Off_" + System.currentTimeMillis();
        PABusinessSimpleOffTask simpleTask = new PABusinessSimpleOffTask(taskKey, executionLogDTO);
        return Collections.singletonList(simpleTask);
    }
}
