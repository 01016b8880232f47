/*
 * Derives field lists and AlgoX row metadata for an analysis model's summary and detail entities.
 * Both come from the entity metadata cache, with entity names built from the model's table number.
 * It also builds id-range slices for parallel reads, turns dimension condition rows into filters,
 * and converts rule values to a row field's type. Field lists follow the property map's order, and
 * field types follow that map's type strings.
 */
package kd.fi.pa.enginealgox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;

/**
 * 分析模型汇总实体、明细实体的字段与行元数据（取自实体元数据），以及维度条件
 */
public class ModelUtil {

    public static List<String> getModelFieldList(DynamicObject analysisModel) {
        // Returns a new list of property names, in the order the metadata map yields them, so
        // callers may change it.
        return new ArrayList<>(properties(summaryEntity(analysisModel)).keySet());
    }

    public static List<String> getModelDetailFieldList(DynamicObject analysisModel) {
        return new ArrayList<>(properties(detailEntity(analysisModel)).keySet());
    }

    public static RowMeta getModelRowMeta(DynamicObject analysisModel) {
        return getModelRowMeta(analysisModel, getModelFieldList(analysisModel));
    }

    public static RowMeta getModelRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        return rowMeta(summaryEntity(analysisModel), fieldList);
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel) {
        return getModelDetailRowMeta(analysisModel, getModelDetailFieldList(analysisModel));
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        return rowMeta(detailEntity(analysisModel), fieldList);
    }

    /**
     * n filters, each the given ones and a slice of the id range, so that every row is in exactly one.
     */
    public static QFilter[] parallelQFilters(int parallel, QFilter[] filters) {
        // A parallelism below one is treated as one.
        int n = Math.max(parallel, 1);
        // Each slice is one nth of the positive longs. Example: n = 4 gives step
        // 2305843009213693951. Slice 0 is id < step, slice 1 is step <= id < 2*step, and slice 3
        // has only a lower bound.
        long step = Long.MAX_VALUE / n;
        QFilter[] result = new QFilter[n];
        for (int i = 0; i < n; i++) {
            // The first slice starts at Long.MIN_VALUE so negative ids land in it. The last slice
            // has no upper bound, so the slices together cover every id.
            QFilter slice = new QFilter("id", ">=", i == 0 ? Long.MIN_VALUE : step * i);
            if (i < n - 1) {
                slice = slice.and(new QFilter("id", "<", step * (i + 1)));
            }
            // Null entries are skipped, and every other given filter is ANDed into each slice.
            for (QFilter filter : filters) {
                if (filter != null) {
                    slice = slice.and(filter);
                }
            }
            result[i] = slice;
        }
        return result;
    }

    /** Values of a condition row: ids for a base-data dimension, plain values otherwise; the text when blank. */
    public static String getDimValue(String type, String text, String idStr, String valueStr) {
        // Example: a base-data type with idStr "12" gives "12". A blank chosen value falls back to
        // text.
        String value = DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(type) ? idStr : valueStr;
        return value == null || value.trim().isEmpty() ? text : value;
    }

    /**
     * Filter of a condition on a dimension field; values split on ','. No value matches nothing, or everything for
     * the negative conditions.
     */
    public static QFilter getDimQFilter(String type, String number, String prefix, String condition, String value) {
        String field = prefix == null ? number : prefix + "." + number;
        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
        boolean negative = conditionEnum == FilterConditionEnum.NOT_IN || conditionEnum == FilterConditionEnum.NOT_EQUAL;
        boolean database = DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(type);
        // Values are split on commas, trimmed, and blank ones dropped. Base-data values are parsed
        // as Long, so a non-numeric id throws NumberFormatException. Example: " 3, ,5" gives [3L,
        // 5L].
        List<Object> values = value == null ? new ArrayList<>() : Arrays.stream(value.split(","))
                .map(String::trim).filter(v -> !v.isEmpty())
                .map(v -> database ? (Object) Long.valueOf(v) : v).collect(Collectors.toList());
        // An unknown condition or no values gives a constant filter. "1 = 0" matches nothing, and
        // for negative conditions "1 = 1" matches everything.
        if (conditionEnum == null || values.isEmpty()) {
            return new QFilter("1", "=", negative ? 1 : 0);
        }
        if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
            return new QFilter(field, conditionEnum.getOperator(), values);
        }
        // Conditions other than in and not-in use only the first value. Example: an equal
        // condition with "4,9" filters on 4.
        return new QFilter(field, conditionEnum.getOperator(), values.get(0));
    }

    /** A value (often text from a rule) in the type of a row meta field. */
    public static Object convertValue(Object value, DataType dataType) {
        // Null gives null. Blank text also gives null unless the target is String, which returns
        // the blank text as is.
        if (value == null || value instanceof String && ((String) value).trim().isEmpty() && dataType != DataType.StringType) {
            return null;
        }
        String text = value.toString().trim();
        switch (dataType) {
            case LongType:
                // Numbers are narrowed directly, so a BigDecimal 7.9 becomes 7L. Text is trimmed
                // and parsed, and non-numeric text throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case IntegerType:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case BigDecimalType:
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case BooleanType:
                // Text is true when it is "1" or, ignoring case, "true". Anything else is false.
                return value instanceof Boolean ? value : "1".equals(text) || Boolean.parseBoolean(text);
            case StringType:
                return value instanceof String ? value : text;
            default:
                // Every other type, dates included, keeps a Date as is and parses text with
                // Timestamp.valueOf. Text must be in the yyyy-mm-dd hh:mm:ss form, so a date
                // without a time throws IllegalArgumentException.
                return value instanceof Date ? value : java.sql.Timestamp.valueOf(text);
        }
    }

    private static String summaryEntity(DynamicObject analysisModel) {
        return PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
    }

    private static String detailEntity(DynamicObject analysisModel) {
        return PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
    }

    private static Map<String, String> properties(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperties();
    }

    private static RowMeta rowMeta(String entity, List<String> fieldList) {
        Map<String, String> properties = properties(entity);
        Field[] fields = new Field[fieldList.size()];
        for (int i = 0; i < fields.length; i++) {
            // Every listed field must be a property of the entity. A missing one passes null to
            // toDataType, which then dereferences it.
            fields[i] = new Field(fieldList.get(i), toDataType(properties.get(fieldList.get(i))));
        }
        return new RowMeta(fields);
    }

    private static DataType toDataType(String type) {
        // Reference properties (the "ref:" prefix) and longs map to Long. Any type string not
        // listed maps to String.
        if (type.startsWith("ref:") || "long".equals(type)) {
            return DataType.LongType;
        }
        switch (type) {
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }
}
