package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 行元数据构造：按元数据包装、复制或转换行
 */
public class PARowMetaBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX);
    }

    public PARowXProcessor createCopy(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX.copy());
    }

    /** A new row of this meta holding the source's values of the same field names. */
    public PARowXProcessor createConversion(PARowXProcessor source) {
        RowX rowX = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            rowX.set(i, source.getValue(rowMeta.getField(i).getName()));
        }
        return new PARowXProcessor(rowMeta, rowX);
    }

    /** A builder of this meta followed by the given fields (names already present are skipped). */
    public PARowMetaBuilder addFields(Field... fields) {
        List<Field> all = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (Field field : fields) {
            if (rowMeta.getFieldIndex(field.getName(), false) < 0) {
                all.add(field);
            }
        }
        return new PARowMetaBuilder(new RowMeta(all.toArray(new Field[0])));
    }
}
