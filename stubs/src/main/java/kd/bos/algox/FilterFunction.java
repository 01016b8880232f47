// Stand-in for the host platform: AlgoX function that keeps the rows it accepts.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX rowX);
}
