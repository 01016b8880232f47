/*
 * Buffers each incoming row's parameters under the list of its sharding-field values. On close,
 * each group goes out as one batch, however many rows it holds. open must run before write, since
 * open resolves the sharding positions from the input meta.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * 按分片字段值分组输出：每组一个批次，排除字段不进参数
 */
public class XDbGroupOutput extends XDbOutput {

    private final String[] shardingFields;

    private int[] shardingPositions;

    private final Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();

    public XDbGroupOutput(String routeName, String sql, RowMeta rowMeta, String[] shardingFields, String[] excludeFields) {
        super(routeName, sql, rowMeta, excludeFields);
        this.shardingFields = shardingFields;
    }

    /** The stand-in database has one shard, so the hint flag and its table only name the target. */
    public XDbGroupOutput(String routeName, String sql, RowMeta rowMeta, String[] shardingFields, String[] excludeFields,
                          boolean shardingHint, String tableName) {
        this(routeName, sql, rowMeta, shardingFields, excludeFields);
    }

    @Override
    public void open(RowMeta inputRowMeta) {
        super.open(inputRowMeta);
        shardingPositions = Arrays.stream(shardingFields).mapToInt(inputRowMeta::getFieldIndex).toArray();
    }

    @Override
    public void write(Object[] values) {
        List<Object> key = new ArrayList<>(shardingPositions.length);
        for (int position : shardingPositions) {
            key.add(values[position]);
        }
        // Keys compare by list equality, so two rows whose sharding values are both [100, 7] share
        // one batch. The LinkedHashMap runs the groups in order of each key's first row.
        groups.computeIfAbsent(key, k -> new ArrayList<>()).add(toParams(values));
    }

    @Override
    public void close() {
        groups.values().forEach(this::executeBatch);
        // executeBatch already empties each list; clearing the map also drops the keys, so a
        // reused output starts empty.
        groups.clear();
    }
}
