/*
 * Pairs a row with its meta and looks up each field name's column index on every call. Writes go
 * straight into the wrapped RowX, so any other holder of that row sees them.
 */
package kd.fi.pa.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 按字段名读写行的值
 */
public class PARowXProcessor {

    private final RowMeta rowMeta;

    private final RowX rowX;

    public PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    /** null for a field the meta lacks. */
    public Object getValue(String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : rowX.get(index);
    }

    /** A field the meta lacks is left out. */
    public PARowXProcessor updateValue(String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            rowX.set(index, value);
        }
        // Returns itself so several updates can be chained on one row.
        return this;
    }

    public RowX getRowX() {
        return rowX;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
