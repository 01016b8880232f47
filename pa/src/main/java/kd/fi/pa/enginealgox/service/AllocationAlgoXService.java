/*
 * Runs one allocation rule step as an AlgoX job. It first finds the sender summary ids and the
 * receiver groups with the engine's executors, and returns without creating a session when either
 * is empty. Otherwise it reads the senders in id slices, filters them on the allocation measures
 * and expands each row into result rows. Detail-status results are inserted into the detail table,
 * and collect-status results update the summary table, both inside one committed session. The log
 * config must already hold the executor log, which supplies the log ids.
 */
package kd.fi.pa.enginealgox.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 分摊：发送方汇总行按接收方生成分摊明细与抵消明细插入明细表，并更新汇总行
 */
public class AllocationAlgoXService {

    private static final Log logger = LogFactory.getLog(AllocationAlgoXService.class);

    private static final String ALGO_KEY = AllocationAlgoXService.class.getName();

    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute begin!");
        AllocationBusinessDTO businessDTO = new AllocationBusinessDTO(configDTOManager);
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        AllocationRule rule = businessDTO.getAllocationRuleConfigDTO().getAllocationRule();
        Map<String, Object> paramMap = businessDTO.getLogConfigDTO().getParamMap();
        ExecutorLog executorLog = businessDTO.getLogConfigDTO().getExecutorLog();

        List<Long> senderIds = new ArrayList<>();
        // The try block closes the sender DataSet once the ids are read. The job re-reads those
        // rows by id later, so only the ids are kept here.
        try (DataSet senderDataSet = new AllocationSenderBuildExecutor(rule, modelConfigDTO.getAnalysisModel()).build(paramMap)) {
            for (Row row : senderDataSet) {
                senderIds.add(row.getLong("id"));
            }
        }
        List<Map<String, String>> receiverList = new AllocationReceiverBuildExecutor(rule, modelConfigDTO.getAnalysisModel()).build(paramMap);
        // Empty senders or receivers end the step before a session exists, so nothing is written.
        if (senderIds.isEmpty() || receiverList == null || receiverList.isEmpty()) {
            logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService no sender or receiver");
            return;
        }

        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        String fields = String.join(",", ModelUtil.getModelFieldList(modelConfigDTO.getAnalysisModel()));
        // The sender id list goes into every slice's filter, and the id ranges split it so each
        // sender is read once.
        QFilter[] filters = ModelUtil.parallelQFilters(modelConfigDTO.getOrmInputParallelism(),
                new QFilter[] {new QFilter("id", "in", senderIds)});
        OrmInput[] inputs = new OrmInput[filters.length];
        for (int i = 0; i < filters.length; i++) {
            inputs[i] = new OrmInput(ALGO_KEY, modelConfigDTO.getModelEntityNumber(), fields, filters[i].toArray());
        }
        DataSetX senderDataSetX = jobSession.fromInput(inputs);
        List<String> measures = businessDTO.getAllocationRuleConfigDTO().getAllocationMeasureNumberList();
        DataSetX nonEmptyDataSetX = senderDataSetX.filter(new DerivationEmptyFilterFunction(senderDataSetX.getRowMeta(), measures));
        // querySendRate runs here, once, while the job is being defined. A missing rule log passes
        // null as the rate.
        DataSetX resultDataSetX = nonEmptyDataSetX.flatMap(new AllocationDetailFlatMapFunction(nonEmptyDataSetX.getRowMeta(),
                executorLog.getLogId(), executorLog.getRuleExecutionLogId(), querySendRate(executorLog.getRuleExecutionLogId()),
                measures, new ReceiverRelateGroupWrapper(receiverList), modelConfigDTO.getModelHashDimensionNumberList(),
                modelConfigDTO.getModelMeasureNumberList(), businessDTO.getOrdCalMeaMappingMap()));

        // The expanded rows are split by collect status. Detail rows are mapped onto the detail
        // row meta and inserted. Collect rows are mapped onto the update row meta and written back
        // to the summary table.
        DataSetX detailDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), businessDTO.getModelDetailRowMeta()))
                .output(businessDTO.getModelDetailDbOutput());
        DataSetX summaryDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()));
        summaryDataSetX.map(new BasicResultMapFunction(summaryDataSetX.getRowMeta(), businessDTO.getUpdateModelRowMeta()))
                .output(businessDTO.getUpdateModelDbOutput());
        // The job with both outputs is committed with a one-day time limit.
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute end!");
    }

    /** The send rate (a percentage) of the step's rule execution log. */
    private BigDecimal querySendRate(Long ruleExecutionLogId) {
        // Returns null when no rule execution log matches the id.
        DynamicObject ruleLog = QueryServiceHelper.queryOne(PACommonConstans.RULE_EXECUTION_LOG, "sendrate",
                new QFilter[] {new QFilter("id", "=", ruleExecutionLogId)});
        return ruleLog == null ? null : ruleLog.getBigDecimal("sendrate");
    }
}
