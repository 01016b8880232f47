// Stand-in for the host platform: a query condition (field, operator, value) chained with AND / OR.
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    final String property;

    final String cp;

    final Object value;

    // {"AND" or "OR", QFilter}, applied left to right
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The text of the chain; a change from AND to OR (or back) groups what came before. */
    String render(Function<QFilter, String> leaf) {
        StringBuilder s = new StringBuilder(leaf.apply(this));
        Object last = null;
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            String text = f.nests.isEmpty() ? f.render(leaf) : "(" + f.render(leaf) + ")";
            if (last != null && last != nest[0]) {
                s.insert(0, '(').append(')');
            }
            s.append(' ').append(nest[0]).append(' ').append(text);
            last = nest[0];
        }
        return s.toString();
    }

    @Override
    public String toString() {
        return render(f -> f.property + " " + f.cp.trim().toUpperCase(Locale.ROOT) + " " + literal(f.value));
    }

    private static String literal(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
            return c.stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
        }
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return v == null || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v.toString().replace("'", "''") + "'";
    }
}
