// Stand-in for the host platform: AlgoX function that maps one row to any number of rows.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX rowX, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
