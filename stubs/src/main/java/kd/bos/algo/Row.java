// Stand-in for the host platform: one row of a DataSet, read by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;

/**
 * Keeps one row's values beside their meta; the named getters find the index there and convert
 * numbers or trimmed text to Long or BigDecimal.
 */
public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v instanceof Long || v instanceof Integer ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }
}
