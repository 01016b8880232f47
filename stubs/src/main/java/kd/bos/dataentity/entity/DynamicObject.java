// Stand-in for the host platform: an entity object (or entry row, or query row) holding its property values.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;

    private final Map<String, String> properties;

    private final Map<String, Object> values = new HashMap<>();

    /** entity is null for entry rows and query rows; properties: name -> metadata type, in order. */
    public DynamicObject(String entity, Map<String, String> properties) {
        this.entity = entity;
        this.properties = properties;
    }

    /** A new object with default values and empty entries. */
    public static DynamicObject createNew(String entity, Map<String, String> properties) {
        DynamicObject o = new DynamicObject(entity, properties);
        properties.forEach((name, type) -> o.values.put(name, type.startsWith("mulref:")
                ? new DynamicObjectCollection(MainEntityType.getMulrefProperties(type)) : switch (type) {
                    case "string" -> "";
                    case "int" -> 0;
                    case "long" -> 0L;
                    case "decimal" -> BigDecimal.ZERO;
                    case "boolean" -> false;
                    default -> null;
                }));
        if (entity != null) {
            MainEntityType type = o.getDataEntityType();
            type.getEntries().keySet().forEach(e -> o.values.put(e, new DynamicObjectCollection(type.getEntryProperties(e))));
        }
        return o;
    }

    public MainEntityType getDataEntityType() {
        return entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Object getPkValue() {
        return values.get(properties.containsKey("pkid") ? "pkid" : "id");
    }

    /** A property, a dotted path through references, or "ref_id" for a reference's id. */
    public Object get(String name) {
        if (values.containsKey(name) || properties.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object v = get(name.substring(0, dot));
            return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object v = get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return null;
    }

    public Object get(int index) {
        Iterator<String> names = properties.keySet().iterator();
        for (int i = 0; i < index; i++) {
            names.next();
        }
        return get(names.next());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
