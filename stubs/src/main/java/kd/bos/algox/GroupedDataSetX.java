// Stand-in for the host platform: an AlgoX data set grouped by fields, awaiting its reduce function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupedDataSetX {

    private final DataSetX parent;

    private final int[] keys;

    GroupedDataSetX(DataSetX parent, int[] keys) {
        this.parent = parent;
        this.keys = keys;
    }

    /** One call per group (in order of first row) with copies of the group's rows. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(parent.session, function.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (RowX row : parent.rows()) {
                groups.computeIfAbsent(DataSetX.key(row, keys), k -> new ArrayList<>()).add(row.copy());
            }
            List<RowX> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, out::add);
            }
            return out;
        });
    }
}
