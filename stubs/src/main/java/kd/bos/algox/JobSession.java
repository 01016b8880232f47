// Stand-in for the host platform: an AlgoX job graph, run in the calling thread at commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JobSession {

    final List<DataSetX> nodes = new ArrayList<>();

    private final List<DataSetX> inputNodes = new ArrayList<>();

    private final List<DataSetX> outputData = new ArrayList<>();

    private final List<Output> outputs = new ArrayList<>();

    /** One data set over the rows of all inputs (they share the first one's meta). */
    public DataSetX fromInput(Input... inputs) {
        RowMeta rowMeta = inputs[0].getRowMeta();
        DataSetX node = new DataSetX(this, rowMeta, () -> read(inputs, rowMeta.getFieldCount()));
        inputNodes.add(node);
        return node;
    }

    private static List<RowX> read(Input[] inputs, int width) {
        List<RowX> rows = new ArrayList<>();
        for (Input input : inputs) {
            try (DataSet ds = input.read()) {
                for (Row row : ds) {
                    Object[] values = new Object[width];
                    for (int i = 0; i < width; i++) {
                        values[i] = row.get(i);
                    }
                    rows.add(new RowX(values));
                }
            }
        }
        return rows;
    }

    void addOutput(DataSetX data, Output output) {
        outputData.add(data);
        outputs.add(output);
    }

    /**
     * Reads every input, computes each node once, then writes the outputs in the order they were
     * declared. Runs synchronously, so the timeout is not needed.
     */
    public void commit(long timeout, TimeUnit unit) {
        nodes.forEach(DataSetX::reset);
        inputNodes.forEach(DataSetX::rows);
        List<List<RowX>> results = new ArrayList<>(outputData.size());
        for (DataSetX data : outputData) {
            results.add(data.rows());
        }
        for (int i = 0; i < outputs.size(); i++) {
            Output output = outputs.get(i);
            output.open(outputData.get(i).getRowMeta());
            for (RowX row : results.get(i)) {
                output.write(row.values());
            }
            output.close();
        }
    }
}
