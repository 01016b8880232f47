// Stand-in for the host platform: AlgoX function that maps one row to one row.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX rowX);

    public abstract RowMeta getResultRowMeta();
}
