/*
 * Resolves the source position of each result field once, in the constructor, so map only copies
 * values by index, with no type conversion.
 */
package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按字段名把一行放入另一行元数据（源中没有的字段为null）
 */
public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    private final int[] positions;

    public BasicResultMapFunction(RowMeta rowMeta, RowMeta resultRowMeta) {
        this.resultRowMeta = resultRowMeta;
        this.positions = new int[resultRowMeta.getFieldCount()];
        for (int i = 0; i < positions.length; i++) {
            // A result field missing from the input gets a negative index; for input (a, b, c) and
            // result (c, x) the positions are [2, -1].
            positions[i] = rowMeta.getFieldIndex(resultRowMeta.getField(i).getName(), false);
        }
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(positions.length);
        for (int i = 0; i < positions.length; i++) {
            result.set(i, positions[i] < 0 ? null : rowX.get(positions[i]));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
