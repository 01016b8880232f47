/*
 * Builds parameterised insert and update statements from row metadata, with each column named f
 * plus the field name. Both go through getParamFields, which keeps the metadata's field order but
 * moves id to the end. Callers can therefore bind one parameter list in that order: all values for
 * an insert, or the set values followed by the row id for an update.
 */
package kd.fi.pa.enginealgox.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;

/**
 * 由行元数据生成插入、更新SQL：列名为 f + 字段名，字段按元数据顺序，id放最后
 */
public class SqlUtil {

    public static String getInsertSQL(RowMeta rowMeta, String tableName) {
        // Example: fields id, name and amount give insert into t (fname, famount, fid) values (?,
        // ?, ?).
        List<String> fields = getParamFields(rowMeta, Collections.emptyList());
        return "insert into " + tableName + " (" + fields.stream().map(f -> "f" + f).collect(Collectors.joining(", "))
                + ") values (" + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
    }

    public static String getUpdateSQL(RowMeta rowMeta, String tableName) {
        return getUpdateSQLExcludeFields(rowMeta, tableName, Collections.emptyList());
    }

    /** Sets every field but id and the excluded ones, then {@code where fid = ?}. */
    public static String getUpdateSQLExcludeFields(RowMeta rowMeta, String tableName, Collection<String> excludeFields) {
        List<String> fields = getParamFields(rowMeta, excludeFields);
        // Because id comes last, removing it leaves exactly the set columns, so the same fields
        // give update t set fname = ?, famount = ? where fid = ?.
        fields.remove("id");
        return "update " + tableName + " set " + fields.stream().map(f -> "f" + f + " = ?").collect(Collectors.joining(", "))
                + " where fid = ?";
    }

    /** The fields a statement takes as parameters: the meta's order without the excluded ones, id last. */
    public static List<String> getParamFields(RowMeta rowMeta, Collection<String> excludeFields) {
        List<String> fields = new ArrayList<>(rowMeta.getFieldCount());
        boolean hasId = false;
        for (String name : rowMeta.getFieldNames()) {
            // Id is matched case-insensitively but added back as lowercase id, so its column is
            // always fid; other names are excluded only on an exact match.
            if ("id".equalsIgnoreCase(name)) {
                hasId = true;
            } else if (!excludeFields.contains(name)) {
                fields.add(name);
            }
        }
        if (hasId && !excludeFields.contains("id")) {
            fields.add("id");
        }
        return fields;
    }
}
