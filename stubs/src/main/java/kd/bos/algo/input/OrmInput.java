// Stand-in for the host platform: an AlgoX input reading entity rows through the ORM query service.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {

    private final String algoKey;

    private final String entityName;

    private final String selectFields;

    private final QFilter[] filters;

    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            // the meta is needed while the job is built; the rows are read again at commit
            try (DataSet ds = read()) {
                rowMeta = ds.getRowMeta();
            }
        }
        return rowMeta;
    }

    @Override
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
