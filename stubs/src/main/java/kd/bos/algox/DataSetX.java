// Stand-in for the host platform: a lazy node of an AlgoX job graph; its rows are computed once at commit.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * Each node registers with its session on construction and computes its rows only on first use,
 * caching them until reset. A transform builds a new node whose supplier reads the parent's rows,
 * and map and flatMap hand the function copies, so parent rows stay unchanged. The string filter
 * takes one comparison: numbers are compared as BigDecimal, other values as text, and a null never
 * matches. Union and removeFields rebuild rows by position, and a name missing from the other meta
 * gives null. Grouping keys turn integral numbers into Long, so 5 and 5.00 fall into the same
 * group.
 */
public class DataSetX {

    private static final Pattern SIMPLE_FILTER = Pattern.compile("\\s*(\\w+)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*");

    final JobSession session;

    private final RowMeta rowMeta;

    private final Supplier<List<RowX>> source;

    private List<RowX> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<RowX>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
        session.nodes.add(this);
    }

    List<RowX> compute() {
        return source.get();
    }

    /** The node's rows, computed on first use in a commit. */
    final List<RowX> rows() {
        if (rows == null) {
            rows = compute();
        }
        return rows;
    }

    final void reset() {
        rows = null;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX filter(FilterFunction function) {
        return new DataSetX(session, rowMeta, () -> rows().stream().filter(function::test).collect(Collectors.toList()));
    }

    /** A single comparison such as {@code collectstatus = 1} or {@code name <> 'x'}. */
    public DataSetX filter(String expression) {
        Matcher m = SIMPLE_FILTER.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expression);
        }
        int index = rowMeta.getFieldIndex(m.group(1));
        String op = m.group(2);
        String text = m.group(3);
        Object literal = text.startsWith("'") ? text.substring(1, text.length() - 1)
                : text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
        return new DataSetX(session, rowMeta,
                () -> rows().stream().filter(r -> compare(r.get(index), op, literal)).collect(Collectors.toList()));
    }

    private static boolean compare(Object value, String op, Object literal) {
        if (value == null) {
            return false;
        }
        int c = value instanceof Number && literal instanceof BigDecimal
                ? new BigDecimal(value.toString()).compareTo((BigDecimal) literal)
                : value.toString().compareTo(literal.toString());
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            default:
                return c <= 0;
        }
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(session, function.getResultRowMeta(),
                () -> rows().stream().map(r -> function.map(r.copy())).collect(Collectors.toList()));
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), () -> {
            List<RowX> out = new ArrayList<>();
            for (RowX r : rows()) {
                function.flatMap(r.copy(), out::add);
            }
            return out;
        });
    }

    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
        return new CoGroupDataSetX(session, this, other, function);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(session, this, other);
    }

    /** Rows of both; the other's rows are placed into this meta by field name. */
    public DataSetX union(DataSetX other) {
        int[] positions = new int[rowMeta.getFieldCount()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = other.getRowMeta().getFieldIndex(rowMeta.getField(i).getName(), false);
        }
        return new DataSetX(session, rowMeta, () -> {
            List<RowX> out = new ArrayList<>(rows());
            for (RowX r : other.rows()) {
                out.add(project(r, positions));
            }
            return out;
        });
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(this, indexes(rowMeta, fields));
    }

    public DataSetX addFields(Field[] fields, Object[] defaultValues) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        int width = rowMeta.getFieldCount();
        return new DataSetX(session, new RowMeta(all), () -> rows().stream().map(r -> {
            Object[] values = Arrays.copyOf(r.values(), all.length);
            System.arraycopy(defaultValues, 0, values, width, fields.length);
            return new RowX(values);
        }).collect(Collectors.toList()));
    }

    public DataSetX removeFields(String[] fields) {
        List<String> removed = Arrays.stream(fields).map(String::toLowerCase).collect(Collectors.toList());
        List<Field> kept = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(rowMeta.getField(i).getName().toLowerCase())) {
                kept.add(rowMeta.getField(i));
                positions.add(i);
            }
        }
        int[] keep = positions.stream().mapToInt(Integer::intValue).toArray();
        return new DataSetX(session, new RowMeta(kept.toArray(new Field[0])),
                () -> rows().stream().map(r -> project(r, keep)).collect(Collectors.toList()));
    }

    public void output(Output output) {
        session.addOutput(this, output);
    }

    static int[] indexes(RowMeta meta, String[] fields) {
        return Arrays.stream(fields).mapToInt(meta::getFieldIndex).toArray();
    }

    /** New row of the values at the given positions (-1 gives null). */
    static RowX project(RowX row, int[] positions) {
        Object[] values = new Object[positions.length];
        for (int i = 0; i < positions.length; i++) {
            values[i] = positions[i] < 0 ? null : row.get(positions[i]);
        }
        return new RowX(values);
    }

    /** Key of a row for grouping and joining: integral numbers as Long, others stripped BigDecimal. */
    static List<Object> key(RowX row, int[] positions) {
        List<Object> key = new ArrayList<>(positions.length);
        for (int position : positions) {
            key.add(normalize(row.get(position)));
        }
        return key;
    }

    private static Object normalize(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            BigDecimal d = new BigDecimal(value.toString()).stripTrailingZeros();
            return d.scale() <= 0 && d.precision() - d.scale() <= 18 ? (Object) d.longValue() : d;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
