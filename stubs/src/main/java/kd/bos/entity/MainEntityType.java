// Stand-in for the host platform: an entity's metadata (fields with their types, entries, operation plug-ins,
// sharding fields).
package kd.bos.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Map<String, String> properties;

    private final Map<String, Map<String, String>> entries;

    private final Map<String, List<String>> operations;

    private final List<String> shardingFields;

    public MainEntityType(String name, Map<String, String> properties, Map<String, Map<String, String>> entries,
            Map<String, List<String>> operations, List<String> shardingFields) {
        this.name = name;
        this.properties = properties;
        this.entries = entries;
        this.operations = operations;
        this.shardingFields = shardingFields;
    }

    public String getName() {
        return name;
    }

    /** Field name -> type ("string", "ref:bos_org", ...), "id" first. */
    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, Map<String, String>> getEntries() {
        return entries;
    }

    public Map<String, List<String>> getOperations() {
        return operations;
    }

    /** The fields the entity's rows are sharded by; none declared, none. */
    public List<String> getShardingFields() {
        return shardingFields;
    }

    /** Properties of a row of the entry: id, seq, then its fields. */
    public Map<String, String> getEntryProperties(String entry) {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("id", "long");
        props.put("seq", "int");
        props.putAll(entries.get(entry));
        return props;
    }

    /** Properties of a row of a multi-select reference: pkid, then the referenced object. */
    public static Map<String, String> getMulrefProperties(String type) {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("pkid", "long");
        props.put("fbasedataid", "ref:" + type.substring("mulref:".length()));
        return props;
    }
}
