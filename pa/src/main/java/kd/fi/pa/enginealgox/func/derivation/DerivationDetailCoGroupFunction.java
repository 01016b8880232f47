/*
 * Co-groups a key's summary rows with its mapping rows. The constructor fixes which mapping column
 * feeds each model field. coGroup picks one mapping row, resolves a single target map from it and
 * the defaults, and hands every summary row of the key to DerivationRowBuilder with that one
 * target.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 衍生co-group：汇总行取源维度相同、序号最小的映射行的目标值（无映射行时取目标默认值，均无则不处理），
 * 输出衍生明细、抵消明细和减去移出金额的汇总行
 */
public class DerivationDetailCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    private final DerivationRowBuilder rowBuilder;

    private final PARowMetaBuilder otherRowMetaBuilder;

    /** model field -> mapping column of its target */
    private final Map<String, String> targetFieldMap;

    /** model field -> default target */
    private final Map<String, String> targetFieldDVMap;

    private final String seqColumn;

    public DerivationDetailCoGroupFunction(RowMeta summaryRowMeta, RowMeta otherRowMeta, Long executionLogId,
                                           Long ruleExecutionLogId, List<String> modelHashDimensionNumberList,
                                           List<String> modelMeasureNumberList, List<String> ordinaryMeasureNumberList,
                                           Map<String, String> targetFieldMap, Map<String, String> targetFieldDVMap,
                                           String modelDetailEntityNumber, String entrySeqField, String derivationMode,
                                           Map<String, Set<String>> ordCalMeaMappingMap) {
        this.rowBuilder = new DerivationRowBuilder(summaryRowMeta, executionLogId, ruleExecutionLogId,
                modelHashDimensionNumberList, modelMeasureNumberList, ordinaryMeasureNumberList, ordCalMeaMappingMap);
        this.otherRowMetaBuilder = new PARowMetaBuilder(otherRowMeta);
        this.targetFieldMap = targetFieldMap;
        this.targetFieldDVMap = targetFieldDVMap;
        // The sequence is read from a mapping-side column named through FieldUtil.otherFormat;
        // with no sequence field, every row ties.
        this.seqColumn = entrySeqField == null ? null : FieldUtil.otherFormat(entrySeqField);
    }

    @Override
    public void coGroup(Iterable<RowX> summaryRows, Iterable<RowX> otherRows, Collector collector) {
        PARowXProcessor mapping = null;
        long mappingSeq = Long.MAX_VALUE;
        for (RowX rowX : otherRows) {
            PARowXProcessor other = otherRowMetaBuilder.create(rowX);
            Object seqValue = seqColumn == null ? null : other.getValue(seqColumn);
            // A missing sequence sorts last. For sequences 3, 1 and 2 the row with 1 wins, and on
            // a tie the first row seen is kept because the comparison is strict.
            long seq = seqValue == null ? Long.MAX_VALUE : ((Number) seqValue).longValue();
            if (mapping == null || seq < mappingSeq) {
                mapping = other;
                mappingSeq = seq;
            }
        }
        Map<String, Object> target = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : targetFieldMap.entrySet()) {
            // Fields are filled in targetFieldMap's order; a field with neither a mapping value
            // nor a default is left out of the target.
            Object value = mapping == null ? null : mapping.getValue(entry.getValue());
            if (value == null) {
                value = targetFieldDVMap.get(entry.getKey());
            }
            if (value != null) {
                target.put(entry.getKey(), value);
            }
        }
        // no mapping row and no defaults: the summary rows are left alone
        if (target.isEmpty()) {
            return;
        }
        for (RowX rowX : summaryRows) {
            // Rates can be null here because a single target is always the last one, which takes
            // the whole amount without reading any rate.
            rowBuilder.collect(rowBuilder.create(rowX), List.of(target), null, collector);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowBuilder.getResultRowMeta();
    }
}
