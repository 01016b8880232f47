// Stand-in for the host platform: an AlgoX input reading a SQL query on a database route.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {

    private final String algoKey;

    private final String routeName;

    private final String sql;

    private final Object[] params;

    private final RowMeta rowMeta;

    /** rowMeta names the query's columns in select order. */
    public DbInput(String algoKey, String routeName, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeName = routeName;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet read() {
        return DB.queryDataSet(algoKey, DBRoute.of(routeName), sql, params);
    }
}
