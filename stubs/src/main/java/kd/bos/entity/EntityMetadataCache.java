// Stand-in for the host platform: entity metadata from classpath metadata/<entity>.json, else from the columns of its table.
package kd.bos.entity;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.host.Host;

public class EntityMetadataCache {

    private static volatile Map<String, MainEntityType> files;

    // entities without a metadata file whose table was created by a script (an analysis model's data)
    private static final Map<String, MainEntityType> TABLES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = files().get(entity);
        return type != null ? type : TABLES.computeIfAbsent(entity, EntityMetadataCache::fromTable);
    }

    public static boolean exists(String entity) {
        return getDataEntityType(entity) != null;
    }

    public static Collection<MainEntityType> fileTypes() {
        return files().values();
    }

    public static synchronized void reload() {
        files = null;
        TABLES.clear();
    }

    private static synchronized Map<String, MainEntityType> files() {
        if (files == null) {
            Map<String, MainEntityType> types = new LinkedHashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Enumeration<URL> dirs = loader.getResources("metadata");
                while (dirs.hasMoreElements()) {
                    for (String file : list(dirs.nextElement())) {
                        String entity = file.substring(0, file.length() - ".json".length());
                        if (!types.containsKey(entity)) {
                            try (InputStream in = loader.getResourceAsStream("metadata/" + file)) {
                                types.put(entity, parse(entity, new ObjectMapper().readValue(in, Map.class)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read entity metadata", e);
            }
            files = types;
        }
        return files;
    }

    private static List<String> list(URL dir) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(dir.getProtocol())) {
            for (JarEntry e : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                String n = e.getName();
                if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                    names.add(n.substring(9));
                }
            }
        } else {
            try (Stream<Path> s = Files.list(Paths.get(dir.toURI()))) {
                s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).forEach(names::add);
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType parse(String entity, Map<String, Object> json) {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("id", "long");
        props.putAll((Map<String, String>) json.getOrDefault("fields", Map.of()));
        return new MainEntityType(entity, props, (Map<String, Map<String, String>>) json.getOrDefault("entries", Map.of()),
                (Map<String, List<String>>) json.getOrDefault("operations", Map.of()),
                (List<String>) json.getOrDefault("sharding", List.of()));
    }

    private static MainEntityType fromTable(String entity) {
        List<Object[]> columns = Host.rows("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", ("T_" + entity).toUpperCase(Locale.ROOT));
        if (columns.isEmpty()) {
            return null;
        }
        Map<String, String> props = new LinkedHashMap<>();
        props.put("id", "long");
        for (Object[] c : columns) {
            String name = c[0].toString().toLowerCase(Locale.ROOT).substring(1);
            String type = c[1].toString();
            if (!"id".equals(name)) {
                props.put(name, type.equals("BIGINT") ? "long" : type.equals("INTEGER") || type.equals("SMALLINT") || type.equals("TINYINT")
                        ? "int" : type.equals("NUMERIC") || type.equals("DECIMAL") || type.contains("DOUBLE") || type.equals("REAL")
                        ? "decimal" : type.equals("BOOLEAN") ? "boolean" : type.startsWith("TIMESTAMP") || type.equals("DATE") ? "date" : "string");
            }
        }
        return new MainEntityType(entity, props, Map.of(), Map.of(), List.of());
    }
}
