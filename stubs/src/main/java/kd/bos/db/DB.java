// Stand-in for the host platform: SQL access and id generation on the H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.host.Host;

/**
 * Each method that takes a DBRoute ignores it, so all SQL here runs through Host on one database,
 * whereas the platform runs it against the database the route names.
 */
public class DB {

    public static int execute(DBRoute route, String sql) {
        return Host.update(sql);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Host.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = Host.prepare(sql)) {
            for (Object[] row : params) {
                Host.bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static long genLongId(String entity) {
        return Host.nextId();
    }

    public static long genGlobalLongId() {
        return Host.nextId();
    }

    public static ListDataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Host.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = switch (md.getColumnType(i + 1)) {
                    case Types.BIGINT -> DataType.LongType;
                    case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> DataType.IntegerType;
                    case Types.DECIMAL, Types.NUMERIC, Types.DOUBLE, Types.FLOAT, Types.REAL -> DataType.BigDecimalType;
                    case Types.BOOLEAN, Types.BIT -> DataType.BooleanType;
                    case Types.DATE, Types.TIMESTAMP -> DataType.DateType;
                    default -> DataType.StringType;
                };
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(new RowMeta(names, types), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
