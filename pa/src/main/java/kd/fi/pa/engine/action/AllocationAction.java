/*
 * Runs one allocation rule over an analysis model's detail data. The rule and the org are checked
 * first, and validate throws before any data is read. Then the sender rows and the receiver list
 * are loaded. For each sender row that has a non-zero share measure, one offset row negates the
 * share measures. One share row per receiver then redistributes them, with the last receiver
 * taking the remainder. All new rows are saved in one call and then passed to the incremental
 * summary handler. The only state shared across steps is a per-row array of running share totals,
 * which the share lambdas update in receiver order.
 */
package kd.fi.pa.engine.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PALogHelper;

/**
 * 分摊执行 1、验证分摊规则中关联的分析模型是否落库了 2、校验分摊规则是否都填了 3、数据处理
 * 根据分析模型数据集构建分摊规则指定的科目数据
 * 源数据行数 * 目的地行数 --> 生成新的数据按位置填充到新的dynamicobject中 源数据行数 * 目的地行数 --> 减法数据 源数据行数 * 目的地行数
 * --> 加法数据
 * 
 * 
 */
public class AllocationAction implements IPaAction {

    private static final Log logger = LogFactory.getLog(AllocationAction.class);

    /**
     * 分摊率属性名
     */
    private static final String SHARE_RATE = "sharerate";

    /**
     * validate must run before process, because process assumes the rule cast, the table number
     * and the execution log condition are all usable.
     */
    @Override
    public void execute(IRule rule, ExecutorLog log) {
        logger.info("[FI-PA] AllocationAction Execute start");

        validate(rule, log);

        process(rule, log);

        logger.info("[FI-PA] AllocationAction Execute end");
    }

    /**
     * 校验规则是否合法，直接抛出异常
     * 
     * @param rule
     *            分摊规则
     * @param log
     *            执行规则的日志信息
     */
    private void validate(IRule rule, ExecutorLog log) {
        AllocationRule allocationRule = (AllocationRule) rule;

        Long ruleId = allocationRule.getId();
        // The comparison unboxes the Long, and an id of 0 is treated as no rule.
        if (ruleId == 0) {
            logger.error("[FI-PA] AllocationAction Validate rule is null");
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
                ResManager.loadKDString("找不到关联的分摊规则", "AllocationAction_0", "fi-pa-business"));
        }
        DynamicObject analysisModel = allocationRule.getAnalysisModel();
        // The table number is what process turns into the detail entity name. Without it, no rows
        // could be created.
        String tableNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isBlank(tableNumber)) {
            logger.error("[FI-PA] AllocationAction Validate analysisModel tableNumber is null");
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS,
                ResManager.loadKDString("分析模型没有创建数据表", "AllocationAction_1", "fi-pa-business"));
        }

        // 获取执行日志信息
        BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(log.getLogId());
        // An org of 0 counts as missing. The same execution log condition is loaded again in
        // getParamMap to build the query parameters.
        Long orgId = executionLogConditionDTO.getOrg();
        if (orgId == 0) {
            logger.error("[FI-PA] AllocationAction Validate executionLogConditionDTO is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogConditionDTO is null");
        }

        logger.info("[FI-PA] AllocationAction Validate success!");
    }

    /**
     * Builds all new rows in memory and writes them only after every sender row is done. A failure
     * part way through therefore saves nothing from this call.
     */
    private void process(IRule rule, ExecutorLog log) {
        AllocationRule allocationRule = (AllocationRule)rule;

        // 取出分摊规则中的分摊指标
        DynamicObjectCollection shareMeasureEntry = allocationRule.getMeasureEntry();

        DynamicObject analysisModel = allocationRule.getAnalysisModel();
        // 分析模型ID
        Long analysisModelId = analysisModel.getLong("id");
        // 获取分析模型关联的表名
        String detailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));

        // 模型指标集合
        DynamicObjectCollection modelMeasureEntry = analysisModel.getDynamicObjectCollection("measure_entry");

        // 获取分摊规则中分摊指标的名字
        List<String> shareMeasureNumberList = this.getShareMeasureNumber(shareMeasureEntry);

        // 获取分析模型中指标标识集合
        List<String> modelMeasureFieldList = this.getModelMeasureField(modelMeasureEntry);
        // 获取执行日志中的参数
        Map<String, Object> paramMap = this.getParamMap(log);

        // 获取分析模型字段集合
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);

        // 获取分摊源的数据
        AllocationSenderBuildExecutor senderBuildExecutor = new AllocationSenderBuildExecutor(allocationRule, analysisModel);
        // An empty sender set ends the run with nothing saved. The set is closed here because the
        // try/finally below has not been entered yet.
        DataSet senderDataSet = senderBuildExecutor.build(paramMap);
        if (senderDataSet.isEmpty()) {
            logger.info("[FI-PA] AllocationAction Process senderData is null");
            senderDataSet.close();
            return;
        }
        // 获取分摊目的地数据
        AllocationReceiverBuildExecutor receiverBuildExecutor = new AllocationReceiverBuildExecutor(allocationRule, analysisModel);
        // Each map holds destination field values keyed by field name, plus an optional sharerate
        // percentage string.
        List<Map<String, String>> receiverList = receiverBuildExecutor.build(paramMap);
        if (CollectionUtils.isEmpty(receiverList)) {
            logger.info("[FI-PA] AllocationAction Process receiverList is null");
            // Closed explicitly for the same reason as the empty sender case above.
            senderDataSet.close();
            return;
        }
        try {

            List<DynamicObject> shareStepNewData = new ArrayList<>();
            // 将分摊源中所有分摊指标都为0的数据抽取出来
            Set<Long> measureEmptyData;
            // The all-zero scan iterates a copy, which leaves senderDataSet for the main loop
            // below. The copy is closed by try-with-resources.
            try (DataSet senderCopy = senderDataSet.copy()) {
                measureEmptyData = this.getMeasureEmptyData(senderCopy, shareMeasureNumberList);
            }

            // One timestamp is shared by every row created in this run.
            Date now = new Date();

            // Each processed sender row yields exactly 1 offset row plus receiverList.size() share
            // rows. For example, 2 rows and 3 receivers give 8 rows.
            for (Row row : senderDataSet) {
                Long id = row.getLong("id");
                // Rows whose share measures are all null or zero produce no rows at all.
                if (measureEmptyData.contains(id)) {
                    continue;
                }

                // 创建分摊减法数据
                shareStepNewData.add(this.createOffsetData(row, detailEntityNumber, fieldList, shareMeasureNumberList, modelMeasureFieldList, log, now));

                // 分摊指标分摊率累加
                BigDecimal[] sharedAmounts = new BigDecimal[shareMeasureNumberList.size()];
                // Running totals are indexed by position in shareMeasureNumberList and start at
                // zero again for every sender row. This keeps one row's totals from leaking into
                // the next row.
                Arrays.fill(sharedAmounts, BigDecimal.ZERO);

                // Receivers are processed in list order, so the last one sees the totals of all
                // earlier ones.
                for (int i = 0; i < receiverList.size(); i++) {
                    Map<String, String> map = receiverList.get(i);
                    // 取出分摊率，没有按0处理
                    String rate = map.getOrDefault(SHARE_RATE, "0");
                    // The last receiver ignores its own rate and takes the amount minus the
                    // earlier shares, so the shares always add up exactly to the source amount.
                    // For example, amount 10 with rates 30 and 30 gives 3.00000000 to the first
                    // receiver and 7.00000000 to the last.
                    if (i == receiverList.size() - 1) {
                        // 生成新的数据按位置填充到新的dynamicobject中
                        shareStepNewData.add(this.createShareData(row, detailEntityNumber, fieldList, map, shareMeasureNumberList, modelMeasureFieldList, log, now,
                            (shareMeasureNumber, amount) -> {
                                    // 最后一个分摊目的地取前面分摊结果的差额，直接相减即可
                                    return amount
                                        .subtract(sharedAmounts[shareMeasureNumberList.indexOf(shareMeasureNumber)]);
                                }));
                    } else {
                        // 生成新的数据按位置填充到新的dynamicobject中
                        shareStepNewData.add(this.createShareData(row, detailEntityNumber, fieldList, map, shareMeasureNumberList, modelMeasureFieldList, log, now,
                            (shareMeasureNumber, amount) -> {
                                    // The rate is a percentage, divided by 100 at scale 8 with
                                    // HALF_UP. For example, amount 1 at rate 33.333 gives
                                    // 0.33333000. A non-numeric rate string makes the BigDecimal
                                    // constructor throw NumberFormatException.
                                    BigDecimal share = amount.multiply(new BigDecimal(rate)).divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
                                    // This relies on createShareData calling the calculator once
                                    // per share measure. If a number appeared twice in the list,
                                    // indexOf would always pick its first slot.
                                    sharedAmounts[shareMeasureNumberList.indexOf(shareMeasureNumber)] = sharedAmounts[shareMeasureNumberList.indexOf(shareMeasureNumber)]
                                        .add(share);
                                    return share;
                                }));
                    }
                }
            }
            // 保存生成的数据到物理表中
            this.saveData(shareStepNewData);

            // 更新物理表的汇总表
            this.saveSummaryData(shareStepNewData, analysisModelId);
        } finally {
            // 关闭dataset
            senderDataSet.close();
        }
        logger.info("[FI-PA] AllocationAction Process success!");
    }

    /**
     * 获取执行日志中的参数
     * 
     * @param log
     * @return
     */
    private Map<String, Object> getParamMap(ExecutorLog log) {
        // Reads the same condition that validate already checked, so the org is known to be
        // non-zero here.
        BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(log.getLogId());
        Long org = executionLogConditionDTO.getOrg();
        Long period = executionLogConditionDTO.getPeriod();
        Date startDate = executionLogConditionDTO.getStartDate();
        Date endDate = executionLogConditionDTO.getEndDate();
        Set<Long> accountIdSet = log.getAccountIdSet();

        // The map carries five entries: org, period, the date range, and the account ids from the
        // log.
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("org_field", org);
        paramMap.put("period", period);
        paramMap.put("range_startdate", startDate);
        paramMap.put("range_enddate", endDate);
        // 按日志中的科目获取数据
        paramMap.put("account", accountIdSet);

        return paramMap;
    }

    /**
     * 从规则中的分摊指标条目获取分摊指标字段
     * 
     * @param measureEntry
     * @return
     */
    private List<String> getShareMeasureNumber(DynamicObjectCollection measureEntry) {
        // Collects the measure base data ids referenced by the rule's measure entries.
        List<Long> shareMeasureList = new ArrayList<>();
        for (DynamicObject dy : measureEntry) {
            shareMeasureList.add(dy.getLong("fbasedataid_id"));
        }
        // 获取分摊指标的number
        DynamicObjectCollection queryResult =
            QueryServiceHelper.query("pa_measure", "number", new QFilter("id", "in", shareMeasureList).toArray());
        // The numbers come back in query order, not entry order. This is harmless because the list
        // is only used for contains and for indexOf against itself within one run.
        List<String> shareMeasureNumberList = new ArrayList<>(queryResult.size());
        for (DynamicObject dynamicObject : queryResult) {
            shareMeasureNumberList.add(dynamicObject.getString("number"));
        }
        return shareMeasureNumberList;
    }

    /**
     * 获取分析模型关联的表的指标字段集合
     * 
     * @param measureEntry
     * @return
     */
    private List<String> getModelMeasureField(DynamicObjectCollection measureEntry) {
        // Yields the measure numbers in the model's entry order, which is the order measures are
        // set on every new row.
        return measureEntry.stream().map(dynamicObject -> dynamicObject.getDynamicObject("measure").getString("number"))
            .collect(Collectors.toList());
    }

    /**
     * 获取数据集中摊指标都为0的数据行的id
     * 
     * @param sendData
     * @param measureNumberList
     * @return
     */
    private Set<Long> getMeasureEmptyData(DataSet sendData, List<String> measureNumberList) {
        // The stream is sequential, and every row is read once.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(sendData, Spliterator.ORDERED), false).filter(row -> {
            // A row counts as empty only if every share measure is null or compares equal to zero,
            // so 0.00 counts as zero. If the rule has no share measures, every row matches and all
            // rows are skipped.
            for (String measure : measureNumberList) {
                BigDecimal amount = row.getBigDecimal(measure);
                if (!Objects.isNull(amount) && amount.compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
            return true;
        }).map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 生成相减的数据 取源中的基础字段数据，分摊指标取相反数，其它指标为0
     * 
     * @param row
     * @param detailEntityNumber
     * @param fieldList
     * @param shareMeasureNumberList
     * @param modelMeasureList
     * @param log
     * @param now
     * @return
     */
    private DynamicObject createOffsetData(Row row, String detailEntityNumber, List<String> fieldList, List<String> shareMeasureNumberList,
        List<String> modelMeasureList, ExecutorLog log, Date now) {
        // The source row id is stored as execparentbillid so the offset row can be traced back to
        // the row it cancels.
        Long summaryId = row.getLong("id");
        // 创建明细表分录Id
        Long newId = DB.genLongId(detailEntityNumber);
        // 按对应的实体创建DynamicObject
        DynamicObject segmentData = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
        // Base fields are copied first, so the measure loop below overwrites any measure values
        // copied from the source.
        this.copyBaseProperties(fieldList, segmentData, row);

        // 设置分摊指标相反数，非分摊指标0
        for (String measureName : modelMeasureList) {
            // 分摊指标取相反数
            if (shareMeasureNumberList.contains(measureName)) {
                // The share measure is negated so that this row cancels the source amount that the
                // share rows redistribute. Measures that are not shared are zeroed so the offset
                // moves nothing else. A null share measure counts as zero.
                segmentData.set(measureName, Objects.requireNonNullElse(row.getBigDecimal(measureName), BigDecimal.ZERO).negate());
            } else {
                // Measures that are not shared are zeroed, so offset rows leave them untouched
                // when summed.
                segmentData.set(measureName, BigDecimal.ZERO);
            }
        }
        // A fresh id replaces the source id, which copyBaseProperties leaves unset.
        segmentData.set("id", newId);// id
        // OFF_ALLOCATE marks the cancelling row, while share rows get ALLOCATE. This is how the
        // two kinds are told apart in the table.
        segmentData.set("datastatus", DataStatusEnum.OFF_ALLOCATE.getIntCode());// 抵消分摊
        segmentData.set("collectstatus", PACollectStatusEnum.DETAIL.getIntCode());// 明细
        segmentData.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());// 未操作（业务操作状态）
        // 设置创建时间
        segmentData.set("createtime", now);
        segmentData.set("createstamp", now.getTime());
        // 设置执行日志相关信息
        segmentData.set("execlogid", log.getLogId());// 日志ID
        segmentData.set("subexeclogid", log.getRuleExecutionLogId());// 子日志ID
        // Both row kinds from one sender row share the same parent id.
        segmentData.set("execparentbillid", summaryId);
        return segmentData;
    }

    /**
     * 生成分摊数据 取源中的基础字段数据，非分摊指标字段为0；分摊指标使用分摊率计算
     * 
     * @param row
     *            数据集的数据行
     * @param detailEntityNumber
     *            模型物理表的实体标识
     * @param fieldList
     *            分析模型所有字段集合
     * @param shareToMap
     *            分摊目的地信息，包括分摊率等
     * @param modelMeasureList
     *            分析模型指标标识集合
     * @param log
     *            执行日志
     * @param now
     *            当前时间
     * @param shareCalculator
     *            分摊计算函数
     * @return
     */
    private DynamicObject createShareData(Row row, String detailEntityNumber, List<String> fieldList, Map<String, String> shareToMap,
        List<String> shareMeasureNumberList, List<String> modelMeasureList, ExecutorLog log, Date now, BiFunction<String, BigDecimal, BigDecimal> shareCalculator) {
        // Same parent link as in createOffsetData, so offset and share rows from one source can be
        // grouped.
        Long summaryId = row.getLong("id");
        // 创建明细表分录Id
        Long newId = DB.genLongId(detailEntityNumber);
        // 按对应的实体创建DynamicObject
        DynamicObject segmentData = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
        // Copied first so the receiver values below can overwrite the source's dimension fields,
        // which is what moves the amount to the destination.
        this.copyBaseProperties(fieldList, segmentData, row);

        // 分摊目的地信息
        for (Map.Entry<String, String> entry : shareToMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The rate drives only the calculation and is never written as a field.
            if (SHARE_RATE.equals(key)) {
                continue;
            }
            // A string is parsed into a Long only if the copied value is already a Long and the
            // string is not blank. Otherwise the raw string is set, including a blank value.
            if (segmentData.get(key) instanceof Long && !kd.bos.dataentity.utils.StringUtils.isBlank(value)) {
                segmentData.set(key, Long.valueOf(value));
            } else {
                segmentData.set(key, value);
            }
        }

        // 设置分摊率分摊结果，非分摊指标都设置为0
        for (String measureName : modelMeasureList) {
            // Share measures that are not in the model's measure list are never computed. The
            // calculator therefore runs once per share measure present in the model.
            if (shareMeasureNumberList.contains(measureName)) {
                // A null source amount is treated as zero, so the share is zero and the last
                // receiver gets zero minus the earlier shares.
                BigDecimal amount = Objects.requireNonNullElse(row.getBigDecimal(measureName), BigDecimal.ZERO);
                BigDecimal shareAmount = shareCalculator.apply(measureName, amount);

                segmentData.set(measureName, shareAmount);
            } else {
                // Non-shared measures are zero on share rows too, mirroring the offset row so that
                // only share measures move.
                segmentData.set(measureName, BigDecimal.ZERO);
            }
        }

        segmentData.set("id", newId);// id
        segmentData.set("datastatus", DataStatusEnum.ALLOCATE.getIntCode());// 分摊
        segmentData.set("collectstatus", PACollectStatusEnum.DETAIL.getIntCode());// 明细
        segmentData.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());// 未操作（业务操作状态）
        // 设置创建时间
        segmentData.set("createtime", now);
        segmentData.set("createstamp", now.getTime());
        // 设置执行日志相关信息
        segmentData.set("execlogid", log.getLogId());// 日志ID
        segmentData.set("subexeclogid", log.getRuleExecutionLogId());// 子日志ID
        segmentData.set("execparentbillid", summaryId);
        return segmentData;
    }

    /**
     * 复制源的基础数据
     * 
     * @param fieldList
     *            分析模型所有字段集合
     * @param segmentData
     *            接收复制数据行
     * @param row
     *            数据集的数据行
     */
    private void copyBaseProperties(List<String> fieldList, DynamicObject segmentData, Row row) {
        // 复制基础字段值
        for (String fieldNumber : fieldList) {
            // The id is skipped because each new row gets its own generated id after the copy.
            if ("id".equals(fieldNumber)) {
                continue;
            }
            segmentData.set(fieldNumber, row.get(fieldNumber));
        }
    }

    /**
     * 保存生成的分摊数据
     * 
     * @param shareNewData
     */
    private void saveData(List<DynamicObject> shareNewData) {
        // Returns early when there is nothing to save, which covers every sender row being all
        // zero.
        if (shareNewData.isEmpty()) {
            return;
        }
        DynamicObject[] insertData = new DynamicObject[shareNewData.size()];
        for (int arrIndex = 0; arrIndex < shareNewData.size(); arrIndex++) {
            insertData[arrIndex] = shareNewData.get(arrIndex);
        }
        // Offset and share rows go to the store together in a single save call.
        SaveServiceHelper.save(insertData);
    }

    /**
     * 汇总生成的分摊数据
     * 
     * @param shareStepNewData
     * @param analysisModelId
     */
    private void saveSummaryData(List<DynamicObject> shareStepNewData, Long analysisModelId) {
        // Skips the summary when nothing was generated, matching saveData.
        if (CollectionUtils.isEmpty(shareStepNewData)) {
            return;
        }
        // 增量汇总
        IDataSummaryHandler instance = IDataSummaryHandler.getInstance();
        // The same in-memory rows that were just saved are summarised incrementally for this
        // analysis model.
        instance.summary(shareStepNewData, analysisModelId);
    }
}
