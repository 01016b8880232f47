/*
 * Merges, per cogroup key, the existing summary rows and the detail rows into one output stream.
 * Each detail row is converted to the result meta, which is the detail meta plus a db-status
 * field. It is marked used and stamped with a summary id, taken from the first existing summary
 * row or freshly generated. Ordinary measures are totalled across the details and added onto the
 * summary row: an existing one is flagged for update, otherwise a new one is built from the first
 * detail and flagged as added. Calculated measures then copy their mapped ordinary measures, and
 * keys with no detail rows produce no output.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 汇总表与明细表cogroup：输出标记了汇总id的明细数据，以及新建或更新后的汇总数据.
 */
public class SummarySumCoCroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 6283742734407266652L;

    /**
     * 汇总表行元数据构造器
     */
    private final PARowMetaBuilder modelRowMetaBuilder;

    /**
     * 明细表行元数据构造器
     */
    private final PARowMetaBuilder modelDetailRowMetaBuilder;

    /**
     * Detail row meta extended with the db-status field; both the detail rows and the summary row
     * emitted by coGroup use this layout.
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator;

    /**
     * Measure fields that are summed across the detail rows and added onto the summary.
     */
    private final List<String> ordinaryMeasureNumberList;

    private final List<String> calMeaNumberList;

    private final Map<String, String> calMeaMappingMap;


    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta,
                                     List<String> ordinaryMeasureNumberList) {
        // With empty calculated-measure inputs, the step that copies calculated measures onto the
        // summary does nothing.
        this(modelRowMeta, modelDetailRowMeta, ordinaryMeasureNumberList, new ArrayList<>(0),
                new HashMap<>(0));
    }

    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta,
                                     List<String> ordinaryMeasureNumberList, List<String> calMeaNumberList,
                                     Map<String, String> calMeaMappingMap) {
        this.ordinaryMeasureNumberList = ordinaryMeasureNumberList;
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.modelDetailRowMetaBuilder = new PARowMetaBuilder(modelDetailRowMeta);
        // Must run after modelDetailRowMetaBuilder is assigned, because the result meta is derived
        // from it.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void coGroup(Iterable<RowX> sumIterable, Iterable<RowX> detailIterable, Collector collector) {
        final Iterator<RowX> detailIterator = detailIterable.iterator();
        final boolean hasDetail = detailIterator.hasNext();

        // 应该不存在只有汇总表数据的情况
        if (!hasDetail) {
            // An existing summary row with no matching details is neither re-emitted nor updated.
            return;
        }

        PARowXProcessor summaryRowXProcessor = null;
        PARowXProcessor initRowXProcessor = null;
        final Date curDate = new Date();
        // One running total per ordinary measure, index-aligned with ordinaryMeasureNumberList;
        // starting at zero means a group whose values are all null still sums to zero.
        BigDecimal[] ordinaryMeasureAmounts = new BigDecimal[this.ordinaryMeasureNumberList.size()];
        Arrays.fill(ordinaryMeasureAmounts, BigDecimal.ZERO);

        final Iterator<RowX> sumIterator = sumIterable.iterator();
        final boolean haveSum = sumIterator.hasNext();
        Long summaryId;
        if (haveSum) {
            // Only the first summary row in the group is read, and its id becomes the summary id
            // stamped on every detail in the group.
            RowX rowX = sumIterator.next();
            summaryRowXProcessor = this.modelRowMetaBuilder.create(rowX);
            summaryId = (Long) summaryRowXProcessor.getValue("id");
        } else {
            summaryId = this.idCreator.getId();
        }

        while (detailIterator.hasNext()) {
            RowX rowX = detailIterator.next();
            PARowXProcessor detailRowXProcessor = this.modelDetailRowMetaBuilder.create(rowX);
            // The first detail, with its ordinary measures zeroed, is kept as the template for a
            // new summary row; the zeroing makes the later add step yield exactly the detail
            // totals.
            if (initRowXProcessor == null) {
                initRowXProcessor = this.modelDetailRowMetaBuilder.createCopy(rowX);
                for (String measureNumber : this.ordinaryMeasureNumberList) {
                    initRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            // 进行汇总
            for (int i = 0; i < this.ordinaryMeasureNumberList.size(); i++) {
                final BigDecimal measureAmount =
                        (BigDecimal) detailRowXProcessor.getValue(this.ordinaryMeasureNumberList.get(i));
                // Null measure values are skipped, e.g. details holding 30, null and 20 give a
                // total of 50.
                if (measureAmount != null) {
                    ordinaryMeasureAmounts[i] = ordinaryMeasureAmounts[i].add(measureAmount);
                }
            }
            // Details are converted to the result meta before being emitted, so every output row
            // shares one layout; their db-status field is not set here.
            PARowXProcessor detailResultRowXProcessor = this.resultRowMetaBuilder.createConversion(detailRowXProcessor);
            RowX resultRowX = detailResultRowXProcessor.updateValue("operationstatus",
                    OperationStatusEnum.USED.getLongCode())
                    .updateValue("summaryid", summaryId)
                    .getRowX();
            collector.collect(resultRowX);
        }

        // 构造汇总结果行：已有汇总数据则更新，否则由首条明细数据新建
        PARowXProcessor summaryResultRowXProcessor;
        if (haveSum) {
            summaryResultRowXProcessor = this.resultRowMetaBuilder.createConversion(summaryRowXProcessor);
            // The existing summary keeps its id and other values and carries the update marker
            // instead of the add marker.
            summaryResultRowXProcessor.updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.UPDATE_FLAG);
        } else {
            summaryResultRowXProcessor = this.resultRowMetaBuilder.createConversion(initRowXProcessor);
            summaryResultRowXProcessor.updateValue("id", summaryId)
                    .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("offstatus", 0L)
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("situationtype", 0L)
                    .updateValue("createtime", curDate)
                    .updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.ADD_FLAG);
        }

        // 最后，把汇总数据，输出到collector中
        for (int i = 0; i < this.ordinaryMeasureNumberList.size(); i++) {
            String number = this.ordinaryMeasureNumberList.get(i);
            BigDecimal ordinaryMeasureAmount = ordinaryMeasureAmounts[i];
            // The total is added to what the summary already holds: an existing summary with 100
            // and details totalling 50 ends at 150, and a null stored value is replaced by the
            // total.
            BigDecimal measureAmount = (BigDecimal) summaryResultRowXProcessor.getValue(number);
            if (measureAmount == null) {
                summaryResultRowXProcessor.updateValue(number, ordinaryMeasureAmount);
            } else {
                summaryResultRowXProcessor.updateValue(number, measureAmount.add(ordinaryMeasureAmount));
            }
        }

        // Runs after the totals are applied, so each calculated measure copies the updated
        // ordinary measure value; unmapped or empty entries are skipped.
        for (String calMeaNumber : calMeaNumberList) {
            String ordMeaNumber = calMeaMappingMap.get(calMeaNumber);
            if (StringUtils.isEmpty(ordMeaNumber)) {
                continue;
            }
            summaryResultRowXProcessor.updateValue(calMeaNumber, summaryResultRowXProcessor.getValue(ordMeaNumber));
        }

        RowX rowX = summaryResultRowXProcessor.getRowX();
        // The summary row is emitted last, after all of the group's detail rows.
        collector.collect(rowX);
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field dbStatusField = new Field(BusinessAlgoXConstant.FIELD_DB_STATUS, DataType.LongType);

        // Adds db-status as a long field on top of the detail meta.
        return this.modelDetailRowMetaBuilder.addFields(dbStatusField);
    }
}
