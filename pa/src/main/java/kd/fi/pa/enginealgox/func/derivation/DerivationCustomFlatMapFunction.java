/*
 * Derives every input row to fixed receivers taken from the rule's custom entries, leaving the row
 * building to DerivationRowBuilder. The constructor flattens the entries into parallel lists of
 * dimension maps and percentage rates. Which receiver takes the remainder therefore depends on the
 * iteration order of customDimMap.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

/**
 * 自定义衍生：规则的每个自定义分录为一个接收方（维度值与份额），最后一个取余额
 */
public class DerivationCustomFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 1L;

    private final DerivationRowBuilder rowBuilder;

    private final List<Map<String, Object>> targets = new ArrayList<>();

    private final List<BigDecimal> rates = new ArrayList<>();

    public DerivationCustomFlatMapFunction(RowMeta rowMeta, Long executionLogId, Long ruleExecutionLogId,
                                           List<String> modelMeasureNumberList, List<String> modelHashDimensionNumberList,
                                           List<String> ordinaryMeasureNumberList, Map<String, Set<String>> ordCalMeaMappingMap,
                                           int customEntryCount, Map<Integer, Map<String, String>> customDimMap,
                                           Map<Integer, BigDecimal> customEntryMap) {
        this.rowBuilder = new DerivationRowBuilder(rowMeta, executionLogId, ruleExecutionLogId, modelHashDimensionNumberList,
                modelMeasureNumberList, ordinaryMeasureNumberList, ordCalMeaMappingMap);
        for (Map.Entry<Integer, Map<String, String>> entry : customDimMap.entrySet()) {
            targets.add(new HashMap<>(entry.getValue()));
            // A missing rate counts as zero, so that receiver gets nothing unless it is the last;
            // for example, rates 30 and 70 on 200 give 60, then 140.
            rates.add(customEntryMap.getOrDefault(entry.getKey(), BigDecimal.ZERO));
        }
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        // With no custom entries the row produces no output at all, not even offset or summary
        // rows.
        if (!targets.isEmpty()) {
            rowBuilder.collect(rowBuilder.create(rowX), targets, rates, collector);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowBuilder.getResultRowMeta();
    }
}
