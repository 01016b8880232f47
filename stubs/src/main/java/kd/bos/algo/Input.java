// Stand-in for the host platform: a source of rows for an AlgoX job, read when the job commits.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    DataSet read();
}
