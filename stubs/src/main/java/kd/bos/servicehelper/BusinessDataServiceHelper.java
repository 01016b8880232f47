// Stand-in for the host platform: loads whole entity objects (references loaded, entries and multi-selects filled).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QuerySql;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return DynamicObject.createNew(entityName, EntityMetadataCache.getDataEntityType(entityName).getProperties());
    }

    /** null when no row has the key. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return load(entityName, pk, new HashMap<>());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // This stub keeps no cache and reads the database on every call, exactly as loadSingle
        // does, whereas the platform's loadSingleFromCache serves the object from its cache.
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // This stub keeps no cache and runs a fresh full load from the database on each call,
        // whereas the platform's loadFromCache reads the objects from its cache.
        for (DynamicObject o : load(entityName, "id", filters)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    /** Loads every property whatever the field list names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        return QuerySql.select(entityName, "id", filters, "id").rows().stream()
                .map(r -> load(entityName, r[0], loaded)).toArray(DynamicObject[]::new);
    }

    /**
     * loaded: objects of this load by entity#id, so shared and circular references load once
     */
    private static DynamicObject load(String entity, Object pk, Map<String, DynamicObject> loaded) {
        DynamicObject o = loaded.get(entity + "#" + pk);
        if (o != null) {
            return o;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object[]> rows = select(type.getProperties(), "fid", "t_" + entity, pk);
        if (rows.isEmpty()) {
            return null;
        }
        o = new DynamicObject(entity, type.getProperties());
        loaded.put(entity + "#" + pk, o);
        fill(o, rows.get(0), loaded);
        for (Map.Entry<String, String> p : type.getProperties().entrySet()) {
            if (p.getValue().startsWith("mulref:")) {
                o.set(p.getKey(), collection(MainEntityType.getMulrefProperties(p.getValue()), "fpkid", "t_" + entity + "_" + p.getKey(), pk, loaded));
            }
        }
        for (String entry : type.getEntries().keySet()) {
            o.set(entry, collection(type.getEntryProperties(entry), "fentryid", "t_" + entity + "_" + entry, pk, loaded));
        }
        return o;
    }

    private static DynamicObjectCollection collection(Map<String, String> props, String idCol, String table, Object pk,
            Map<String, DynamicObject> loaded) {
        DynamicObjectCollection rows = new DynamicObjectCollection(props);
        for (Object[] row : select(props, idCol, table, pk)) {
            DynamicObject o = new DynamicObject(null, props);
            fill(o, row, loaded);
            rows.add(o);
        }
        return rows;
    }

    /**
     * main row by its id, or the rows of an entry / multi-select of that parent id in order
     */
    private static List<Object[]> select(Map<String, String> props, String idCol, String table, Object pk) {
        String cols = props.entrySet().stream().filter(p -> !p.getValue().startsWith("mulref:"))
                .map(p -> QuerySql.column(p.getKey(), idCol)).collect(Collectors.joining(", "));
        String order = "fid".equals(idCol) ? "" : " ORDER BY " + ("fentryid".equals(idCol) ? "fseq, " : "") + idCol;
        return Host.rows("SELECT " + cols + " FROM " + table + " WHERE fid = ?" + order, pk);
    }

    private static void fill(DynamicObject o, Object[] row, Map<String, DynamicObject> loaded) {
        int i = 0;
        for (Map.Entry<String, String> p : o.getProperties().entrySet()) {
            String type = p.getValue();
            if (type.startsWith("mulref:")) {
                continue;
            }
            Object v = row[i++];
            if (type.startsWith("ref:")) {
                v = v == null || ((Number) v).longValue() == 0 ? null : load(type.substring(4), v, loaded);
            } else if ("localestring".equals(type) && v != null) {
                v = new OrmLocaleValue((String) v);
            }
            o.set(p.getKey(), v);
        }
    }
}
