/*
 * Turns each written row into a parameter array in paramFields order and runs the fixed SQL
 * through DB.executeBatch on the named route, at most 5000 rows per batch. open must be called
 * before write, because it maps paramFields to column positions of the input meta. close sends
 * whatever rows are left.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.pa.enginealgox.utils.SqlUtil;

/**
 * 按批执行SQL的输出：参数为行元数据中未排除的字段，按元数据顺序，id放最后（与SqlUtil的SQL一致）
 */
public class XDbOutput implements Output {

    private static final int BATCH_SIZE = 5000;

    private final String routeName;

    private final String sql;

    private final List<String> paramFields;

    private int[] positions;

    private final List<Object[]> params = new ArrayList<>();

    public XDbOutput(String routeName, String sql, RowMeta rowMeta) {
        this(routeName, sql, rowMeta, new String[0]);
    }

    protected XDbOutput(String routeName, String sql, RowMeta rowMeta, String[] excludeFields) {
        this.routeName = routeName;
        this.sql = sql;
        this.paramFields = SqlUtil.getParamFields(rowMeta, Arrays.asList(excludeFields));
    }

    @Override
    public void open(RowMeta inputRowMeta) {
        positions = paramFields.stream().mapToInt(inputRowMeta::getFieldIndex).toArray();
    }

    @Override
    public void write(Object[] values) {
        params.add(toParams(values));
        if (params.size() >= BATCH_SIZE) {
            // executeBatch clears the shared list. For example, 12,000 rows go out as two batches
            // of 5,000 here and a last batch of 2,000 in close.
            executeBatch(params);
        }
    }

    @Override
    public void close() {
        executeBatch(params);
    }

    protected Object[] toParams(Object[] values) {
        Object[] rowParams = new Object[positions.length];
        for (int i = 0; i < positions.length; i++) {
            rowParams[i] = values[positions[i]];
        }
        return rowParams;
    }

    protected void executeBatch(List<Object[]> batch) {
        // An empty batch runs no SQL, so close after zero rows, or right after a full flush,
        // touches nothing.
        if (!batch.isEmpty()) {
            DB.executeBatch(DBRoute.of(routeName), sql, batch);
            batch.clear();
        }
    }
}
