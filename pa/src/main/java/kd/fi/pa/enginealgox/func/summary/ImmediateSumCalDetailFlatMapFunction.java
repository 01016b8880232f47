/*
 * Turns each row of the calculated-measure detail table into output rows for immediate
 * summarising. A detail row whose dimhash bit is set in neither the summary bitmap nor the
 * duplicate bitmap gets a freshly generated summary id and is marked used. A new summary row is
 * then derived from it and emitted ahead of it. Every detail row is emitted, marked or not, and
 * both kinds of row share the detail row meta that getResultRowMeta returns.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 立即汇总的计算指标明细表转换函数.
 *
 */
public class ImmediateSumCalDetailFlatMapFunction extends FlatMapFunction {

    /**
     * 汇总表数据标识位图
     */
    private final BitSet summaryBitSet;

    /**
     * 重复的明细表数据标识位图
     */
    private final BitSet detailDuplicateBitSet;

    /**
     * 明细表行元数据构造器
     */
    private final PARowMetaBuilder detailRowMetaBuilder;

    /**
     * Calculated measure fields to fill on each new summary row; each one is looked up in
     * calMeaMappingMap.
     */
    private final List<String> calMeaNumberList;

    /**
     * Maps a calculated measure field to the ordinary measure field whose value it takes; an
     * absent or empty entry leaves that calculated field untouched.
     */
    private final Map<String, String> calMeaMappingMap;


    /**
     * id创造类
     */
    private final PAIdCreator idCreator;

    public ImmediateSumCalDetailFlatMapFunction(BitSet summaryBitSet, BitSet detailDuplicateBitSet,
                                                RowMeta detailRowMeta, List<String> calMeaNumberList, Map<String, String> calMeaMappingMap) {
        this.summaryBitSet = summaryBitSet;
        this.detailDuplicateBitSet = detailDuplicateBitSet;
        this.detailRowMetaBuilder = new PARowMetaBuilder(detailRowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void flatMap(RowX detailRowX, Collector collector) {
        final PARowXProcessor detailRowXProcessor = this.detailRowMetaBuilder.create(detailRowX);
        String dimhash = (String) detailRowXProcessor.getValue("dimhash");
        int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
        // A set bit in either bitmap means this dimension already has summary data or is flagged
        // as a duplicate among the details, so the row passes through without a summary being
        // created.
        if (!(this.summaryBitSet.get(dimhashIntValue) || this.detailDuplicateBitSet.get(dimhashIntValue))) {
            Long summaryId = this.idCreator.getId();
            detailRowXProcessor.updateValue(BusinessAlgoXConstant.IMMEDIATE_SUM, BusinessAlgoXConstant.IMMEDIATE_SUM_YES)
                    .updateValue("summaryid", summaryId)
                    .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode());

            // 生成对应的summary数据
            PARowXProcessor summaryRowXProcessor = this.detailRowMetaBuilder.createCopy(detailRowXProcessor.getRowX());
            // The summary row starts from the detail row after the updates above, then gets its
            // own id, statuses and creation time; its id equals the summaryid just written to the
            // detail, which links the two.
            final Date curDate = new Date();
            summaryRowXProcessor.updateValue("id", summaryId)
                    .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("offstatus", 0L)
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("situationtype", 0L)
                    .updateValue("createtime", curDate);

            // Each calculated measure takes the value of its mapped ordinary measure on the
            // summary row, e.g. a mapping calA to amt with amt = 50 sets calA to 50.
            for (String calMeaNumber : calMeaNumberList) {
                String ordMeaNumber = calMeaMappingMap.get(calMeaNumber);
                if (StringUtils.isEmpty(ordMeaNumber)) {
                    continue;
                }
                summaryRowXProcessor.updateValue(calMeaNumber, summaryRowXProcessor.getValue(ordMeaNumber));
            }

            RowX summaryRowX = summaryRowXProcessor.getRowX();
            collector.collect(summaryRowX);
        }

        // The detail row is always emitted, after any summary row created for it.
        collector.collect(detailRowXProcessor.getRowX());
    }

    public RowMeta getResultRowMeta() {
        return this.detailRowMetaBuilder.getRowMeta();
    }
}
