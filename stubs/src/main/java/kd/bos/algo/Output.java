// Stand-in for the host platform: a sink of an AlgoX job; at commit it is opened with the meta of
// the rows it gets, receives every row's values in that meta's order, then is closed.
package kd.bos.algo;

public interface Output {

    void open(RowMeta rowMeta);

    void write(Object[] values);

    void close();
}
