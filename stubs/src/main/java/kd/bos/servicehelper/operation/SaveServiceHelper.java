// Stand-in for the host platform: saves entity objects (main row, entry rows, multi-select rows), and the save operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.host.Host;
import kd.bos.orm.query.QuerySql;

public class SaveServiceHelper {

    /** Runs the plug-ins named in the entity's "operations.save", then saves. */
    public static DynamicObject[] saveOperate(String entityName, DynamicObject[] dataEntities) {
        BeforeOperationArgs args = new BeforeOperationArgs(dataEntities);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String plugIn : EntityMetadataCache.getDataEntityType(entityName).getOperations().getOrDefault("save", List.of())) {
            // Only beforeExecuteOperationTransaction is called on each plug-in, whereas the
            // platform runs the whole save operation: its validators and the plug-in's other
            // events, such as beginOperationTransaction and afterExecuteOperationTransaction.
            try {
                ((AbstractOperationServicePlugIn) loader.loadClass(plugIn).getDeclaredConstructor().newInstance())
                        .beforeExecuteOperationTransaction(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + plugIn, e);
            }
        }
        return save(dataEntities);
    }

    /** Inserts or updates each object; rows without an id get a new one. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        try (TXHandle tx = TX.required("save")) {
            for (DynamicObject o : dataEntities) {
                MainEntityType type = o.getDataEntityType();
                String table = "t_" + type.getName();
                Object id = write(o, type.getProperties(), table, "fid", null, 0);
                for (Map.Entry<String, String> p : type.getProperties().entrySet()) {
                    if (p.getValue().startsWith("mulref:")) {
                        writeRows(o.getDynamicObjectCollection(p.getKey()), table + "_" + p.getKey(), "fpkid", id);
                    }
                }
                for (String entry : type.getEntries().keySet()) {
                    writeRows(o.getDynamicObjectCollection(entry), table + "_" + entry, "fentryid", id);
                }
            }
        }
        return dataEntities;
    }

    private static void writeRows(DynamicObjectCollection rows, String table, String idCol, Object parentId) {
        Host.update("DELETE FROM " + table + " WHERE fid = ?", parentId);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            write(rows.get(i), rows.get(i).getProperties(), table, idCol, parentId, i + 1);
        }
    }

    /**
     * MERGE of one row; parentId null for a main row
     */
    private static Object write(DynamicObject o, Map<String, String> props, String table, String idCol, Object parentId, int seq) {
        String idProp = "fpkid".equals(idCol) ? "pkid" : "id";
        if (o.get(idProp) == null || ((Number) o.get(idProp)).longValue() == 0) {
            o.set(idProp, DB.genLongId(table));
        }
        if ("fentryid".equals(idCol)) {
            o.set("seq", seq);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            cols.add("fid");
            values.add(parentId);
        }
        props.forEach((name, type) -> {
            if (!type.startsWith("mulref:")) {
                Object v = o.get(name);
                cols.add(QuerySql.column(name, idCol));
                values.add(type.startsWith("ref:") ? (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v)
                        : v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date ? v : v.toString());
            }
        });
        Host.update("MERGE INTO " + table + " (" + String.join(", ", cols) + ") KEY (" + idCol + ") VALUES (?"
                + ", ?".repeat(cols.size() - 1) + ")", values.toArray());
        return o.get(idProp);
    }
}
