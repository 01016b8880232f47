/*
 * Maps each mapping row onto the co-group's layout by precomputed positions, converting every
 * value to its result field's type through ModelUtil. Positions start as a same-name lookup, and
 * only in mapping-table mode are some redirected to dimension id columns.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;

/**
 * 映射行转为衍生co-group的接收方行：映射表模式下目标列的编码换成维度输入查到的id
 */
public class DerivationOtherMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    /** per result field, the input position it is read from */
    private final int[] positions;

    public DerivationOtherMapFunction(RowMeta rowMeta, RowMeta resultRowMeta, String derivationMode,
                                      Map<String, String> targetFieldToMTargetFieldMap) {
        this.resultRowMeta = resultRowMeta;
        this.positions = new int[resultRowMeta.getFieldCount()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = rowMeta.getFieldIndex(resultRowMeta.getField(i).getName());
        }
        if (DerivationTypeEnum.DERIVATION_MAPPING_TABLE == DerivationTypeEnum.getDerivationTypeEnum(derivationMode)) {
            for (Map.Entry<String, String> entry : targetFieldToMTargetFieldMap.entrySet()) {
                // The target column is redirected only when the input has the matching id column;
                // otherwise it keeps reading the same-named column.
                int idIndex = rowMeta.getFieldIndex(FieldUtil.dimIdFormat(entry.getKey()), false);
                if (idIndex >= 0) {
                    // The array is indexed by the mapped target's result column, so several
                    // entries mapping to one column leave the last entry's id index in place.
                    positions[resultRowMeta.getFieldIndex(FieldUtil.otherFormat(entry.getValue()))] = idIndex;
                }
            }
        }
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(positions.length);
        for (int i = 0; i < positions.length; i++) {
            result.set(i, ModelUtil.convertValue(rowX.get(positions[i]), resultRowMeta.getField(i).getDataType()));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
