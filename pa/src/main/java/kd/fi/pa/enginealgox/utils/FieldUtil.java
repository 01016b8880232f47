package kd.fi.pa.enginealgox.utils;

/**
 * 缓存键与AlgoX列名的格式
 */
public class FieldUtil {

    /** Cache key of the config of an execution log. */
    public static String configFormat(String logId) {
        return "pa_algox_config_" + logId;
    }

    /** Column of a mapping entity's field in the derivation flow. */
    public static String otherFormat(String field) {
        return "other_" + field.replace('.', '_');
    }

    /** Column of a dimension's number in a dimension input of the derivation flow. */
    public static String dimFormat(String field) {
        return "dim_" + field.replace('.', '_');
    }

    /** Column of a dimension's id in a dimension input of the derivation flow. */
    public static String dimIdFormat(String field) {
        return dimFormat(field) + "_id";
    }
}
