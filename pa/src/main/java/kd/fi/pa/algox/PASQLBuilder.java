/*
 * Collects set clauses, where conditions and bound parameters for one table, then renders select,
 * update or single-row update and delete text from them. Conditions are joined with and in the
 * order they were added. The values given to params must follow the order of the ? placeholders
 * those conditions produced.
 */
package kd.fi.pa.algox;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;

/**
 * 单表SQL构造：set/eq 的值以带引号的字面量写入SQL，因为 CommonAlgoXService.reset 按单个期间执行
 * toUpdateSQL() 时不传参数数组；日期范围条件以参数传入，结束日期不含（开始 >= ?，结束 < ?）
 */
public class PASQLBuilder {

    private final String tableName;

    private final List<String> sets = new ArrayList<>();

    private final List<String> conditions = new ArrayList<>();

    private final List<Object> params = new ArrayList<>();

    public PASQLBuilder(String tableName) {
        this.tableName = tableName;
    }

    public PASQLBuilder set(String column, String value) {
        sets.add(column + " = " + quote(value));
        return this;
    }

    /**
     * Adds nothing, because where is prefixed automatically once any condition exists; the call
     * only makes a chain read naturally.
     */
    public PASQLBuilder where() {
        return this;
    }

    public PASQLBuilder eq(String column, String value) {
        conditions.add(column + " = " + quote(value));
        return this;
    }

    public PASQLBuilder betweenAnd(String column, DataType dataType) {
        // Adds two placeholders, so two values must follow through params, the start value first
        // and the exclusive end value second.
        conditions.add(column + " >= ? and " + column + " < ?");
        return this;
    }

    public PASQLBuilder largeEquals(String column, DataType dataType) {
        conditions.add(column + " >= ?");
        return this;
    }

    public PASQLBuilder lessThan(String column, DataType dataType) {
        conditions.add(column + " < ?");
        return this;
    }

    public PASQLBuilder params(Object... values) {
        for (Object value : values) {
            // Plain java.util.Date values are wrapped as a Timestamp with the same millisecond
            // value. Timestamp and all other values are added unchanged.
            params.add(value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value);
        }
        return this;
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public String toSelectSQL(String... columns) {
        return "select " + String.join(", ", columns) + " from " + tableName + whereSQL();
    }

    public String toUpdateSQL() {
        return "update " + tableName + " set " + String.join(", ", sets) + whereSQL();
    }

    /** The set clause for one row given by its fid. */
    public String getCommonUpdateSQL() {
        // Ignores any eq or range conditions; the single placeholder takes the row's fid.
        return "update " + tableName + " set " + String.join(", ", sets) + " where fid = ?";
    }

    /** Deletes one row given by its fid. */
    public String getCommonDeleteSQL() {
        return "delete from " + tableName + " where fid = ?";
    }

    private String whereSQL() {
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String quote(String value) {
        // Doubles each single quote, so it's becomes 'it''s'. A null value throws
        // NullPointerException.
        return "'" + value.replace("'", "''") + "'";
    }
}
