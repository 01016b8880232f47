/*
 * Measure positions are resolved once from the row layout, and each test scans only those
 * positions.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 保留至少一个给定指标非零的行
 */
public class DerivationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int[] measureIndexes;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> measureNumberList) {
        this.measureIndexes = measureNumberList.stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }

    @Override
    public boolean test(RowX rowX) {
        for (int index : measureIndexes) {
            Object value = rowX.get(index);
            // Values are parsed from text, so any numeric type works and 0.00 counts as zero.
            // Nulls are skipped, and an empty measure list drops every row.
            if (value != null && new BigDecimal(value.toString()).signum() != 0) {
                return true;
            }
        }
        return false;
    }
}
