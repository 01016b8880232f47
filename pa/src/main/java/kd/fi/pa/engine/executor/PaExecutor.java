/*
 * Dispatches an execution log by its mode and carries its ids into the engine services. Adjusts
 * and derivation steps each build a fresh ConfigDTOManager holding the model config and a log
 * config for the log id. A derivation step adds its rule, so a summary calculation that follows
 * sees the same configs. Allocation steps and write-offs instead hand a rule model and an
 * ExecutorLog to an action. Work runs in list order, and an exception from any bill or step leaves
 * the rest unrun.
 */
package kd.fi.pa.engine.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.engine.action.AllocationAction;
import kd.fi.pa.engine.action.BatchWriteOffAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * Runs one execution log in the caller's thread: adjust applies each bill, execute runs each step (B through
 * AllocationAction, A through derivation and, when the step asks, the summary calculation), writeOff the
 * write-off action of the log's type.
 */
public class PaExecutor {

    private static final Log logger = LogFactory.getLog(PaExecutor.class);

    private static final String ADJUST_FORM = "pa_dataadjust";

    /**
     * Modes other than the three handled do nothing.
     */
    public void execute(ExecutionLogDTO executionLogDTO) {
        switch (executionLogDTO.getExecutionMode()) {
            case adjust:
                // Bills are applied one at a time, each with its own save, summary run and status
                // update.
                for (Long adjustBillId : executionLogDTO.getBusinessIdList()) {
                    adjust(adjustBillId, executionLogDTO.getId());
                }
                break;
            case execute:
                // Steps run in entry order, so a later step sees the data an earlier one wrote.
                for (ExecutionLogEntryDTO entry : executionLogDTO.getEntry()) {
                    executeStep(executionLogDTO, entry);
                }
                break;
            case writeOff:
                writeOff(executionLogDTO);
                break;
            default:
                break;
        }
    }

    /**
     * Applies one adjust bill: each bill row becomes a detail row copied from the adjusted summary row, carrying
     * the amount in the row's measure; the details are summarised and the bill's adjuststatus moves from 1 to 2.
     */
    public static void adjust(Long adjustBillId, Long executeLogId) {
        logger.info(String.format("[FI-PA] PaExecutor adjust bill:%s log:%s", adjustBillId, executeLogId));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(adjustBillId, ADJUST_FORM);
        Long analysisModelId = bill.getLong("analysismodel_id");
        AnalysisModelConfigDTO modelConfig = new AnalysisModelConfigDTO(analysisModelId);
        String detailEntity = modelConfig.getModelDetailEntityNumber();
        List<String> fieldList = ModelUtil.getModelFieldList(modelConfig.getAnalysisModel());
        Date now = new Date();
        List<DynamicObject> details = new ArrayList<>();
        // Each bill row yields exactly one detail row.
        for (DynamicObject row : bill.getDynamicObjectCollection("adjust_entry")) {
            Long summaryId = row.getLong("summaryid");
            // The adjusted summary row is read with every model field so the detail can copy all
            // of them.
            DynamicObject summary = QueryServiceHelper.queryOne(modelConfig.getModelEntityNumber(), String.join(",", fieldList),
                    new QFilter[] {new QFilter("id", "=", summaryId)});
            String measureNumber = row.getDynamicObject("measure").getString("number");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntity);
            // The id is skipped here because the detail gets its own generated id below.
            for (String field : fieldList) {
                if (!"id".equals(field)) {
                    detail.set(field, summary.get(field));
                }
            }
            // Example: with measures m1, m2, m3 and a row on m2 with amount 50, the detail holds
            // m1 = 0, m2 = 50, m3 = 0.
            for (String measure : modelConfig.getModelMeasureNumberList()) {
                detail.set(measure, measure.equals(measureNumber) ? row.getBigDecimal("amount") : BigDecimal.ZERO);
            }
            detail.set("id", DB.genLongId(detailEntity));
            // Marked as an unused adjust detail row; execparentbillid links it back to the summary
            // it adjusts.
            detail.set("collectstatus", PACollectStatusEnum.DETAIL.getIntCode());
            detail.set("datastatus", DataStatusEnum.ADJUST.getIntCode());
            detail.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());
            detail.set("createtime", now);
            detail.set("createstamp", now.getTime());
            detail.set("sourceformid", ADJUST_FORM);
            detail.set("sourcebillid", adjustBillId);
            detail.set("execlogid", executeLogId);
            detail.set("execparentbillid", summaryId);
            details.add(detail);
        }
        // Nothing is saved for a bill without rows, but the summary calculation below still runs.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        // Runs after the save so the new detail rows are included in the recalculated summaries.
        new SummaryCalculateAlgoXService().execute(createConfigDTOManager(analysisModelId, executeLogId), UUID.randomUUID().toString(),
                ResManager.loadKDString("盈利能力分析业务处理-调整汇总", "PaExecutor_0", "fi-pa-business"));
        // Runs last, so an earlier failure leaves the bill at status 1. The status check means a
        // bill not at 1 is left unchanged.
        DB.execute(DBRoute.of("fias"), "update t_pa_dataadjust set fadjuststatus = ? where fid = ? and fadjuststatus = ?",
                new Object[] {"2", adjustBillId, "1"});
    }

    private void executeStep(ExecutionLogDTO executionLogDTO, ExecutionLogEntryDTO entry) {
        ExecutorLog executorLog = ExecutorLog.getInstance();
        executorLog.setLogId(executionLogDTO.getId());
        executorLog.setBusinessRuleId(entry.getBelongBusinessRuleId());
        // The account set is looked up by the step's business rule id and is null when the log
        // lists none.
        executorLog.setAccountIdSet(executionLogDTO.getAccountMap().get(entry.getBelongBusinessRuleId()));
        // Rule types other than A and B run nothing.
        if ("B".equals(entry.getRuleType())) {
            new AllocationAction().execute(RuleServiceFactory.getAllocationRule().createModel(entry.getRuleId()), executorLog);
        } else if ("A".equals(entry.getRuleType())) {
            // The log config is filled from the ExecutorLog so the derivation run knows the log,
            // rule and accounts.
            ConfigDTOManager configDTOManager = createConfigDTOManager(executionLogDTO.getAnalysisModel(), executionLogDTO.getId());
            ((LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG)).parseExecutorLog(executorLog);
            DerivationRule derivationRule = (DerivationRule) RuleServiceFactory.getDerivationRule().createModel(entry.getRuleId());
            configDTOManager.putConfig(ConfigDTOEnum.DERIVATION, new DerivationRuleConfigDTO(derivationRule));
            new DerivationAlgoXService().execute(configDTOManager, UUID.randomUUID().toString(),
                    ResManager.loadKDString("盈利能力分析业务处理-规则执行", "PaExecutor_1", "fi-pa-business"));
            // The summary reuses the derivation's configs, so it works on the same model and log.
            if (entry.isSummary()) {
                new SummaryCalculateAlgoXService().execute(configDTOManager, UUID.randomUUID().toString(),
                        ResManager.loadKDString("盈利能力分析业务处理-汇总计算", "PaExecutor_2", "fi-pa-business"));
            }
        }
    }

    /**
     * The same rule and action choice as PABusinessSimpleOffTask; an unknown type runs nothing.
     */
    private void writeOff(ExecutionLogDTO executionLogDTO) {
        ExecutorLog executorLog = ExecutorLog.getInstance();
        executorLog.setLogId(executionLogDTO.getId());
        // Types 1 and 2 share the once rule, which keeps the type itself; 0 summarises by org and
        // start period.
        char offType = executionLogDTO.getWriteOffType();
        if ('1' == offType || '2' == offType) {
            new OnceWriteOffAction().execute(RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLogDTO), executorLog);
        } else if ('0' == offType) {
            new BatchWriteOffAction().execute(RuleServiceFactory.getBatchWriteOffRule().createModel(executionLogDTO), executorLog);
        }
    }

    /**
     * Every call builds a new manager, so no configs are shared between bills or steps.
     */
    private static ConfigDTOManager createConfigDTOManager(Long analysisModelId, Long executeLogId) {
        return new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(analysisModelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(executeLogId));
    }
}
