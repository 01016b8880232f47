// Stand-in for the host platform: entity metadata from classpath metadata/<entity>.json.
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
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

    private static volatile Map<String, MainEntityType> files;

    public static MainEntityType getDataEntityType(String entity) {
        return files().get(entity);
    }

    public static boolean exists(String entity) {
        return getDataEntityType(entity) != null;
    }

    public static Collection<MainEntityType> fileTypes() {
        return files().values();
    }

    public static synchronized void reload() {
        files = null;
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
}
