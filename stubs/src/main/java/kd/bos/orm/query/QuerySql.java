// Stand-in for the host platform: turns an entity's field paths and QFilters into SQL over its t_<entity> tables.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Host;

public final class QuerySql {

    /**
     * a table of the query: an entity's main table (id column fid), an entry (fentryid) or multi-select rows (fpkid)
     */
    private record Scope(String alias, String table, String entity, Map<String, String> props, String idCol, String joinOn) {
    }

    private final List<Object> params;

    private final int[] aliases;

    private final StringBuilder joins = new StringBuilder();

    private final Map<String, Scope> joined = new HashMap<>();

    private final Scope root;

    public String sql;

    /** Result names (the alias when a field has one) and metadata types of the selected fields. */
    public String[] names;

    public String[] types;

    private QuerySql(List<Object> params, int[] aliases, Scope root) {
        this.params = params;
        this.aliases = aliases;
        this.root = root;
    }

    /** fields: "path [alias]" separated by commas; a path walks references, entries and multi-selects. */
    public static QuerySql select(String entity, String fields, QFilter[] filters, String orderBy) {
        QuerySql q = new QuerySql(new ArrayList<>(), new int[] {1}, new Scope("t0", "t_" + entity, entity,
                EntityMetadataCache.getDataEntityType(entity).getProperties(), "fid", null));
        String[] items = fields.split(",");
        q.names = new String[items.length];
        q.types = new String[items.length];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            String[] col = (String[]) q.walk(parts[0], null, null, false);
            q.names[i] = parts[parts.length - 1];
            q.types[i] = col[1];
            cols.append(i == 0 ? "" : ", ").append(col[0]);
        }
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " WHERE (" : " AND (").append(f.render(l -> q.condition(l.property, l.cp, l.value))).append(')');
            }
        }
        StringBuilder order = new StringBuilder();
        for (String item : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(((String[]) q.walk(parts[0], null, null, false))[0])
                    .append(parts.length > 1 ? " " + parts[1] : "");
        }
        q.sql = "SELECT " + cols + " FROM " + q.root.table + " t0" + q.joins + where + order;
        return q;
    }

    public Object[] params() {
        return params.toArray();
    }

    public List<Object[]> rows() {
        return Host.rows(sql, params());
    }

    public static int count(String entity, QFilter[] filters) {
        QuerySql q = select(entity, "id", filters, null);
        return ((Number) Host.rows("SELECT COUNT(*) FROM (" + q.sql + ") c", q.params()).get(0)[0]).intValue();
    }

    public static String column(String prop, String idCol) {
        return "id".equals(prop) ? idCol : "fbasedataid".equals(prop) ? prop : "f" + prop;
    }

    /**
     * {column, type}; in a filter, a path through an entry or multi-select gives the text "fid IN (subquery)"
     */
    private Object walk(String path, String cp, Object value, boolean filter) {
        String[] seg = path.split("\\.");
        Scope s = root;
        String key = "";
        for (int i = 0; i < seg.length; i++) {
            String name = seg[i];
            String type = s.props.get(name);
            key += "." + name;
            Scope next = null;
            if (!"id".equals(name) && !(i == seg.length - 1 && type != null && type.startsWith("ref:"))) {
                next = joined.get(key);
                if (next == null || filter && !next.idCol.equals("fid")) {
                    next = child(s, name, type);
                }
            }
            if (next == null) {
                return new String[] {s.alias + "." + column(name, s.idCol), "id".equals(name) ? "long" : type};
            }
            if (filter && !next.idCol.equals("fid")) {
                String rest = i < seg.length - 1 ? String.join(".", Arrays.copyOfRange(seg, i + 1, seg.length))
                        : next.idCol.equals("fpkid") ? "fbasedataid" : "id";
                QuerySql sub = new QuerySql(params, aliases, next);
                String inner = sub.condition(rest, cp, value);
                return s.alias + ".fid IN (SELECT " + next.alias + ".fid FROM " + next.table + " " + next.alias + sub.joins + " WHERE " + inner + ")";
            }
            if (!joined.containsKey(key)) {
                joined.put(key, next);
                joins.append(" LEFT JOIN ").append(next.table).append(' ').append(next.alias).append(" ON ").append(next.alias)
                        .append(".fid = ").append(next.joinOn);
            }
            s = next;
        }
        // a path ending on a multi-select gives the referenced id, on an entry the entry row id
        return s.idCol.equals("fpkid") ? new String[] {s.alias + ".fbasedataid", s.props.get("fbasedataid")}
                : new String[] {s.alias + "." + s.idCol, "long"};
    }

    private Scope child(Scope s, String name, String type) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(s.entity);
        boolean entry = type == null && s.idCol.equals("fid") && t.getEntries().containsKey(name);
        if (!entry && (type == null || !type.contains("ref:"))) {
            return null;
        }
        String alias = "t" + aliases[0]++;
        if (entry) {
            return new Scope(alias, "t_" + s.entity + "_" + name, s.entity, t.getEntryProperties(name), "fentryid", s.alias + ".fid");
        }
        if (type.startsWith("mulref:")) {
            return new Scope(alias, "t_" + s.entity + "_" + name, s.entity, MainEntityType.getMulrefProperties(type), "fpkid", s.alias + ".fid");
        }
        String target = type.substring("ref:".length());
        return new Scope(alias, "t_" + target, target, EntityMetadataCache.getDataEntityType(target).getProperties(), "fid",
                s.alias + "." + column(name, s.idCol));
    }

    private String condition(String path, String cp, Object value) {
        String col;
        if (path.matches("\\d+")) {
            col = path;
        } else {
            Object w = walk(path, cp, value, true);
            if (w instanceof String) {
                return (String) w;
            }
            col = ((String[]) w)[0];
        }
        String op = cp.trim().toUpperCase(Locale.ROOT);
        if (op.equals("IN") || op.equals("NOT IN")) {
            Collection<?> vs = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? List.of() : List.of(value);
            if (vs.isEmpty()) {
                return op.equals("IN") ? "1 = 0" : "1 = 1";
            }
            vs.forEach(v -> params.add(param(v)));
            return col + " " + op + " (?" + ", ?".repeat(vs.size() - 1) + ")";
        }
        if (value == null) {
            return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(param(value));
        return col + " " + op + " ?";
    }

    private static Object param(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof LocaleString ? v.toString() : v;
    }
}
