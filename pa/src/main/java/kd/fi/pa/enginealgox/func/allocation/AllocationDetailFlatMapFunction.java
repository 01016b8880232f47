/*
 * Expands each summary row into allocation rows for a set of receivers. For each input row,
 * flatMap asks the receiver wrapper for receivers. When it gets some, it emits one detail row per
 * receiver, then one offset row, then the summary row with the sent amount subtracted, so n
 * receivers yield n + 2 rows. All output rows share the schema from initResultRowMetaBuilder, and
 * detail and offset rows get fresh ids from the id creator. The send rate is applied as a
 * percentage in all three steps, so a change to it must be made in each of them.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description 分配引擎拉平算子
 * 每行汇总数据按接收方生成分配明细数据（n条），另生成一条抵消数据，并输出更新后的汇总数据
 **/
public class AllocationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -3757237256159324480L;

    /**
     * 份额字段
     */
    private static final String ALLOCATION_RATE = "sharerate";
    /**
     * 入参行元数据构造
     */
    private final PARowMetaBuilder rowMetaBuilder;
    /**
     * 出参行元数据构造
     */
    private final PARowMetaBuilder resultRowMetaBuilder;
    /**
     * 主键生成器
     */
    private final PAIdCreator idCreator;

    //分配参数
    private final Long executionLogId;
    /**
     * Rule-level log id, written to subexeclogid beside executionLogId in execlogid on detail and
     * offset rows.
     */
    private final Long ruleExecutionLogId;
    /**
     * Percentage of each allocation measure to send. It is applied only when strictly between 0
     * and 100; a null, zero, negative or 100-plus value sends the full amount.
     */
    private final BigDecimal sendRate;
    /**
     * 分析模型中参与hash计算的维度number集合
     */
    private final List<String> modelHashDimensionNumberList;
    /**
     * 分配规则在当前分析模型上的计量集合
     */
    private final List<String> allocationMeasureNumberList;
    /**
     * 分配规则在当前分析模型上的计量集合
     */
    private final Set<String> allocationMeasureNumberSet;
    /**
     * 分析模型中所有计量的number集合
     */
    private final List<String> modelMeasureNumberList;
    /**
     * 分配规则的接收方组合（按维度）
     */
    private final ReceiverRelateGroupWrapper receiverRelateGroupWrapper;
    /**
     * 原计量与计算计量的对照关系
     */
    private final Map<String, Set<String>> ordCalMeaMappingMap;

    public AllocationDetailFlatMapFunction(RowMeta rowMeta, Long executionLogId, Long ruleExecutionLogId,
                                           BigDecimal sendRate, List<String> allocationMeasureNumberList,
                                           ReceiverRelateGroupWrapper receiverRelateGroupWrapper,
                                           List<String> modelHashDimensionNumberList, List<String> modelMeasureNumberList,
                                           Map<String, Set<String>> ordCalMeaMappingMap) {

        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.sendRate = sendRate;
        this.allocationMeasureNumberList = allocationMeasureNumberList;
        // Set copy for membership tests. The list is still kept because its order indexes
        // allocatedAmounts and drives updateSummaryData.
        this.allocationMeasureNumberSet = new HashSet<>(allocationMeasureNumberList);
        this.receiverRelateGroupWrapper = receiverRelateGroupWrapper;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.ordCalMeaMappingMap = ordCalMeaMappingMap;
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // Must run after rowMetaBuilder is assigned, since the result schema is built by adding
        // fields to it.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
    }

    /**
     * Steps run in a fixed order: details, offset, then summary. Each step builds its own result
     * processor from the source processor.
     */
    @Override
    public void flatMap(RowX rowX, Collector collector) {

        //无接收方，不处理
        if (receiverRelateGroupWrapper.isEmpty()) {
            // With no receivers configured, the input row is dropped entirely, summary included;
            // the same holds when no receiver matches this row.
            return;
        }
        PARowXProcessor sourceRowXProcessor = rowMetaBuilder.create(rowX);

        //获取接收方
        List<Map<String, String>> receiverList = receiverRelateGroupWrapper.achieveReceiver(sourceRowXProcessor);
        if (CollectionUtils.isEmpty(receiverList)) {
            return;
        }
        //生成分配明细数据
        createAllocationData(sourceRowXProcessor, collector, receiverList);

        //生成抵消分配数据
        createOffsetData(sourceRowXProcessor, collector);

        //处理汇总数据，更新发送数据的计量值
        updateSummaryData(sourceRowXProcessor, collector);
    }

    /**
     * Schema of every collected row, whether detail, offset or summary.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    /**
     * 生成分配明细数据
     * <p>
     * 每个接收方一条：接收方的维度值覆盖汇总数据，分配计量按份额分配，最后一个接收方取剩余差额，其他计量置零
     */
    private void createAllocationData(PARowXProcessor sourceRowXProcessor, Collector collector, List<Map<String,
            String>> receiverList) {

        // One timestamp is shared by all detail rows of this summary row, and the summary id links
        // each detail back through execparentbillid.
        Date curDate = new Date();
        String defaultValue = " ";
        Long defaultIdValue = 0L;
        Object summaryId = sourceRowXProcessor.getValue("id");
        //多个接收方，计量分配

        BigDecimal[] allocatedAmounts = new BigDecimal[modelMeasureNumberList.size()];
        // Running total of the shares already given to earlier receivers, per allocation measure,
        // so that the last receiver can take the remainder.
        Arrays.fill(allocatedAmounts, BigDecimal.ZERO);
        for (int i = 0; i < receiverList.size(); i++) {
            Map<String, String> receiverMap = receiverList.get(i);
            long detailId = idCreator.getId();
            PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
            // A receiver without a sharerate entry keeps rate zero and receives nothing unless it
            // is the last one.
            BigDecimal rate = BigDecimal.ZERO;
            for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (ALLOCATION_RATE.equals(key)) {
                    rate = new BigDecimal(value);
                    continue;
                }

                // Receiver dimension values arrive as strings. They are parsed to Long where the
                // row currently holds a Long and the value is non-blank; otherwise they are stored
                // as given.
                if (resultRowXProcessor.getValue(key) instanceof Long && !StringUtils.isBlank(value)) {
                    resultRowXProcessor.updateValue(key, Long.valueOf(value));
                } else {
                    resultRowXProcessor.updateValue(key, value);
                }
            }

            for (String measureNumber : modelMeasureNumberList) {
                if (allocationMeasureNumberSet.contains(measureNumber)) {
                    // Allocation measures are read as BigDecimal. A null value counts as zero.
                    BigDecimal measureAmount = Objects.requireNonNullElse((BigDecimal) resultRowXProcessor.getValue(measureNumber), BigDecimal.ZERO);
                    // Send rate example: amount 200 with sendRate 30 gives 200 × 30 / 100 = 60, at
                    // scale 8 with half-up rounding.
                    if (sendRate != null && sendRate.compareTo(BigDecimal.ZERO) > 0
                            && sendRate.compareTo(new BigDecimal(100)) < 0) {
                        //乘以发送比率
                        measureAmount = measureAmount.multiply(sendRate).divide(new BigDecimal(100), 8,
                                RoundingMode.HALF_UP);
                    }
                    BigDecimal shareAmount;
                    // The last receiver takes the remainder instead of applying its own rate, so
                    // the shares always sum exactly to the send amount. Example: amount 100 with
                    // rates 33.33, 33.33 and 33.34 gives 33.33, 33.33 and 100 − 66.66 = 33.34.
                    if (i == receiverList.size() - 1) {
                        shareAmount = measureAmount.subtract(allocatedAmounts[allocationMeasureNumberList.indexOf(measureNumber)]);
                    } else {
                        // Share = amount × rate / 100, rounded half-up to 8 places, then added to
                        // the running total used by the last receiver.
                        shareAmount = measureAmount.multiply(rate).divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
                        allocatedAmounts[allocationMeasureNumberList.indexOf(measureNumber)] =
                                allocatedAmounts[allocationMeasureNumberList.indexOf(measureNumber)].add(shareAmount);
                    }
                    resultRowXProcessor.updateValue(measureNumber, shareAmount);
                } else {
                    // Non-allocated measures are zeroed, so the detail row carries only the
                    // allocated amounts.
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            //设置行元数据字段
            RowX allocationRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("sourceformid", defaultValue)
                    .updateValue("sourcebillid", defaultIdValue)
                    .updateValue("execlogid", executionLogId)
                    .updateValue("subexeclogid", ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime())
                    .getRowX();
            //设置维度hash
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            // The hash is computed after the receiver dimensions are written, so it reflects the
            // receiver's dimensions. It is skipped when the schema has no dimhash field.
            if (index >= 0) {
                allocationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
                        allocationRowX, modelHashDimensionNumberList));
            }
            collector.collect(allocationRowX);
        }
    }

    /**
     * 生成一条抵消数据，分配计量取反，其他计量置零
     */
    private void createOffsetData(PARowXProcessor sourceRowXProcessor, Collector collector) {

        // The offset row keeps the summary's dimensions and holds the negated send amount, so
        // detail rows plus the offset net to zero per allocation measure.
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
        long detailId = idCreator.getId();
        Object summaryId = sourceRowXProcessor.getValue("id");
        Date curDate = new Date();
        String defaultValue = " ";
        Long defaultIdValue = 0L;
        // The send amount is derived exactly as in createAllocationData; the two must stay in step
        // or the offset will no longer cancel the details.
        for (String measureNumber : modelMeasureNumberList) {
            if (allocationMeasureNumberSet.contains(measureNumber)) {
                BigDecimal measureAmount = Objects.requireNonNullElse((BigDecimal) resultRowXProcessor.getValue(measureNumber), BigDecimal.ZERO);
                if (sendRate != null && sendRate.compareTo(BigDecimal.ZERO) > 0
                        && sendRate.compareTo(new BigDecimal(100)) < 0) {
                    //乘以发送比率
                    measureAmount = measureAmount.multiply(sendRate).divide(new BigDecimal(100), 8,
                            RoundingMode.HALF_UP);
                }
                //取反
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        //设置行元数据字段
        RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_ALLOCATE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("summaryid", summaryId)
                .updateValue("sourceformid", defaultValue)
                .updateValue("sourcebillid", defaultIdValue)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime())
                .getRowX();
        //设置维度hash
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        // The hash comes from the summary's own dimensions, since the offset row keeps them
        // unchanged.
        if (index >= 0) {
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
                    offSetRowX, modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);
    }

    /**
     * 更新汇总数据的原计量及原计量的计算计量，为减去分配计量
     */
    private void updateSummaryData(PARowXProcessor sourceRowXProcessor, Collector collector) {
        // Only allocation measures and the calculated measures mapped to them are updated here.
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
        for (String ordMeasureNumber : allocationMeasureNumberList) {
            // The send amount and the original amount are both read from the same field, so the
            // result depends only on the send rate.
            BigDecimal allocateMeasureAmount = Objects.requireNonNullElse((BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber), BigDecimal.ZERO);
            if (sendRate != null && sendRate.compareTo(BigDecimal.ZERO) > 0
                    && sendRate.compareTo(new BigDecimal(100)) < 0) {
                //乘以发送比率
                allocateMeasureAmount = allocateMeasureAmount.multiply(sendRate).divide(new BigDecimal(100), 8,
                        RoundingMode.HALF_UP);
            }
            //更新原计量
            BigDecimal ordMeasureAmount = Objects.requireNonNullElse((BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber), BigDecimal.ZERO);
            // Example: 200 with sendRate 30 leaves 200 − 60 = 140. With no usable send rate, the
            // whole amount is sent and the measure becomes 0.
            resultRowXProcessor.updateValue(ordMeasureNumber, ordMeasureAmount.subtract(allocateMeasureAmount));

            //更新计算指标
            Set<String> calMeasureSet = ordCalMeaMappingMap.get(ordMeasureNumber);
            // Calculated measures mapped to this measure are reduced by the same send amount.
            // Measures absent from the map, or null in the row, are left unchanged.
            if (calMeasureSet != null) {
                for (String calMeasureNumber : calMeasureSet) {
                    BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);
                    if (calMeasureAmount != null) {
                        resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(allocateMeasureAmount));
                    }
                }
            }
        }
        // The updated summary is collected last, after its detail and offset rows.
        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * Extends the input schema with the link, log and stamp fields written on detail and offset
     * rows, all typed Long except sourceformid.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);

        return rowMetaBuilder.addFields(
                summaryIdField,
                sourceBillIdField,
                sourceFormIdField,
                execLogIdField,
                subExecLogIdField,
                execParentBillId,
                createStamp);
    }
}
