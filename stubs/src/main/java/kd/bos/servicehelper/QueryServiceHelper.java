// Stand-in for the host platform: queries giving plain values (a reference gives its id).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QuerySql;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        QuerySql q = QuerySql.select(entityName, selectFields, filters, orderBys);
        Map<String, String> props = new LinkedHashMap<>();
        for (int i = 0; i < q.names.length; i++) {
            props.put(q.names[i], q.types[i]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(props);
        for (Object[] row : q.rows()) {
            DynamicObject o = new DynamicObject(null, props);
            for (int i = 0; i < row.length; i++) {
                o.set(q.names[i], row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub, whereas the platform uses it to label the data
     * set that the query creates.
     */
    public static ListDataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        QuerySql q = QuerySql.select(entityName, selectFields, filters, orderBys);
        DataType[] types = new DataType[q.types.length];
        for (int i = 0; i < types.length; i++) {
            String t = q.types[i];
            types[i] = t.contains("ref:") ? DataType.LongType : switch (t) {
                case "int" -> DataType.IntegerType;
                case "long" -> DataType.LongType;
                case "decimal" -> DataType.BigDecimalType;
                case "date" -> DataType.DateType;
                case "boolean" -> DataType.BooleanType;
                default -> DataType.StringType;
            };
        }
        return new ListDataSet(new RowMeta(q.names, types), q.rows());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QuerySql.count(entityName, filters) > 0;
    }

    /** top < 0: every key. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        for (Object[] row : QuerySql.select(entityName, "id", filters, orderBys).rows()) {
            if (top >= 0 && keys.size() == top) {
                break;
            }
            keys.add(row[0]);
        }
        return keys;
    }
}
