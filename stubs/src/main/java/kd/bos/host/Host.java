// Stand-in for the host platform: boots the in-memory H2 database and runs SQL on it for the other stand-ins.
package kd.bos.host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class Host {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    // sample data keeps its ids below 1,000,000
    private static final AtomicLong IDS = new AtomicLong();

    private static volatile String url;

    private static volatile Connection shared;

    public static synchronized void start() {
        try {
            if (shared != null) {
                shared.close();
            }
            url = "jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";LOCK_TIMEOUT=10000";
            shared = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        IDS.set(1_000_000L);
        EntityMetadataCache.reload();
        for (MainEntityType type : EntityMetadataCache.fileTypes()) {
            String table = "t_" + type.getName();
            createTable(table, "fid BIGINT PRIMARY KEY", type.getProperties());
            for (Map.Entry<String, Map<String, String>> entry : type.getEntries().entrySet()) {
                createTable(table + "_" + entry.getKey(), "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT", entry.getValue());
            }
            type.getProperties().forEach((name, t) -> {
                if (t.startsWith("mulref:")) {
                    update("CREATE TABLE " + table + "_" + name + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
                }
            });
        }
        DLock.reset();
        DispatchServiceHelper.reset();
    }

    private static void createTable(String table, String keys, Map<String, String> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(keys);
        fields.forEach((name, type) -> {
            String column = type.startsWith("ref:") ? "BIGINT DEFAULT 0" : switch (type) {
                case "int" -> "INT DEFAULT 0";
                case "long" -> "BIGINT DEFAULT 0";
                case "decimal" -> "DECIMAL(23,10) DEFAULT 0";
                case "boolean" -> "BOOLEAN DEFAULT FALSE";
                case "date" -> "TIMESTAMP";
                default -> "VARCHAR DEFAULT ' '";
            };
            if (!"id".equals(name) && !type.startsWith("mulref:")) {
                sql.append(", f").append(name).append(' ').append(column);
            }
        });
        update(sql.append(')').toString());
    }

    public static void runScript(String classpathResource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStreamReader reader = new InputStreamReader(loader.getResourceAsStream(classpathResource), StandardCharsets.UTF_8)) {
            RunScript.execute(connection(), reader);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot run " + classpathResource, e);
        }
    }

    public static Connection connection() {
        Connection tx = TX.currentConnection();
        return tx != null ? tx : shared;
    }

    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static List<Object[]> rows(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
