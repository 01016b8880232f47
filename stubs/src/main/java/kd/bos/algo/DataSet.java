// Stand-in for the host platform: a forward-only result of rows (iterating consumes it).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** A new DataSet over the rows not yet read; this one is left as it is. */
    DataSet copy();

    boolean isEmpty();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
