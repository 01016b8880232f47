// Stand-in for the host platform: AlgoX left join; its rows are the left fields then the right fields.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {

    private final DataSetX left;

    private final DataSetX right;

    private final List<Integer> leftKeys = new ArrayList<>();

    private final List<Integer> rightKeys = new ArrayList<>();

    JoinDataSetX(JobSession session, DataSetX left, DataSetX right) {
        super(session, new RowMeta(Stream.concat(Arrays.stream(left.getRowMeta().getFields()),
                Arrays.stream(right.getRowMeta().getFields())).toArray(Field[]::new)), null);
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(left.getRowMeta().getFieldIndex(leftField));
        rightKeys.add(right.getRowMeta().getFieldIndex(rightField));
        return this;
    }

    /** The named left fields then the named right fields. */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        int width = left.getRowMeta().getFieldCount();
        int[] positions = Stream.concat(Arrays.stream(indexes(left.getRowMeta(), leftFields)).boxed(),
                Arrays.stream(indexes(right.getRowMeta(), rightFields)).mapToObj(i -> i + width))
                .mapToInt(Integer::intValue).toArray();
        Field[] fields = Arrays.stream(positions).mapToObj(getRowMeta()::getField).toArray(Field[]::new);
        return new DataSetX(session, new RowMeta(fields), () -> rows().stream().map(r -> project(r, positions)).collect(Collectors.toList()));
    }

    /** Each left row once per matching right row, or once with nulls; a key holding null matches nothing. */
    @Override
    List<RowX> compute() {
        int[] lk = leftKeys.stream().mapToInt(Integer::intValue).toArray();
        int[] rk = rightKeys.stream().mapToInt(Integer::intValue).toArray();
        int rightWidth = right.getRowMeta().getFieldCount();
        Map<List<Object>, List<RowX>> index = new HashMap<>();
        for (RowX row : right.rows()) {
            index.computeIfAbsent(key(row, rk), k -> new ArrayList<>()).add(row);
        }
        List<RowX> out = new ArrayList<>();
        for (RowX row : left.rows()) {
            List<Object> key = key(row, lk);
            List<RowX> matches = key.contains(null) ? null : index.get(key);
            for (RowX match : matches == null ? List.of(new RowX(rightWidth)) : matches) {
                Object[] values = Arrays.copyOf(row.values(), row.size() + rightWidth);
                System.arraycopy(match.values(), 0, values, row.size(), rightWidth);
                out.add(new RowX(values));
            }
        }
        return out;
    }
}
