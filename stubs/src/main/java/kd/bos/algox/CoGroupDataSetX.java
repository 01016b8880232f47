// Stand-in for the host platform: AlgoX co-group of two data sets on key pairs added by on().
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoGroupDataSetX extends DataSetX {

    private final DataSetX left;

    private final DataSetX right;

    private final CoGroupFunction function;

    private final List<Integer> leftKeys = new ArrayList<>();

    private final List<Integer> rightKeys = new ArrayList<>();

    CoGroupDataSetX(JobSession session, DataSetX left, DataSetX right, CoGroupFunction function) {
        super(session, function.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(left.getRowMeta().getFieldIndex(leftField));
        rightKeys.add(right.getRowMeta().getFieldIndex(rightField));
        return this;
    }

    /** One call per key (left keys first, in row order) with copies of that key's rows of each side. */
    @Override
    List<RowX> compute() {
        Map<List<Object>, List<List<RowX>>> groups = new LinkedHashMap<>();
        group(groups, left.rows(), leftKeys, 0);
        group(groups, right.rows(), rightKeys, 1);
        List<RowX> out = new ArrayList<>();
        for (List<List<RowX>> sides : groups.values()) {
            function.coGroup(sides.get(0), sides.get(1), out::add);
        }
        return out;
    }

    private static void group(Map<List<Object>, List<List<RowX>>> groups, List<RowX> rows, List<Integer> keys, int side) {
        int[] positions = keys.stream().mapToInt(Integer::intValue).toArray();
        for (RowX row : rows) {
            groups.computeIfAbsent(key(row, positions), k -> List.of(new ArrayList<>(), new ArrayList<>()))
                    .get(side).add(row.copy());
        }
    }
}
