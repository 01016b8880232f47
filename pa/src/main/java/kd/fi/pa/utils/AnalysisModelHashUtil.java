package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.common.hash.Hashing;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * 分析模型维度hash：对除期间外的模型维度值求16位hash
 */
public class AnalysisModelHashUtil {

    private static final String DIMHASH = "dimhash";

    /** Every dimension of the model but the period dimension, in entry order. */
    public static List<String> queryModelHashDimension(DynamicObject analysisModel) {
        List<String> dims = new ArrayList<>();
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            if (!DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim"))) {
                dims.add(entry.getDynamicObject("dimension").getString("number"));
            }
        }
        return dims;
    }

    public static String calculateDimHash(Row row, List<String> hashDimensionNumberList) {
        List<Object> values = new ArrayList<>(hashDimensionNumberList.size());
        for (String dim : hashDimensionNumberList) {
            values.add(row.get(dim));
        }
        return hash(values);
    }

    public static String calculateDimHash(RowMeta rowMeta, RowX rowX, List<String> hashDimensionNumberList) {
        List<Object> values = new ArrayList<>(hashDimensionNumberList.size());
        for (String dim : hashDimensionNumberList) {
            values.add(rowX.get(rowMeta.getFieldIndex(dim)));
        }
        return hash(values);
    }

    /** A non-negative int below 0xFFFFFF. */
    public static int dimhashToIntValue(String dimhash) {
        return (int) Long.remainderUnsigned(Long.parseUnsignedLong(dimhash, 16), 0xFFFFFF);
    }

    public static boolean isValidDimhash(String dimhash) {
        return dimhash != null && dimhash.trim().length() == 16;
    }

    public static boolean isModelContainsDimHash(String entityNumber) {
        return EntityMetadataCache.exists(entityNumber)
                && EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(DIMHASH);
    }

    private static String hash(List<Object> values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(normalize(value)).append('\u0001');
        }
        return Hashing.murmur3_128().hashString(text, StandardCharsets.UTF_8).toString().substring(0, 16);
    }

    /** The same dimension value gives the same text whether it came from a query or an AlgoX row. */
    private static String normalize(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString().trim();
    }
}
