package kd.fi.pa.common.constant;

/**
 * Names of the model data entities (summary = tablenumber, detail = tablenumber + "_detail",
 * table = "t_" + entity) and of the log entities.
 */
public class PACommonConstans {

    public static final String EXECUTION_LOG = "pa_executionlog";
    public static final String RULE_EXECUTION_LOG = "pa_ruleexecutionlog";
    public static final String AD_EXECUTION_LOG = "pa_adexecutionlog";

    public static String buildEntityName(String tableNumber) {
        return tableNumber;
    }

    public static String buildTableName(String tableNumber) {
        return "t_" + buildEntityName(tableNumber);
    }

    public static String buildDetailEntityName(String tableNumber) {
        return tableNumber + "_detail";
    }

    public static String buildDetailTableName(String tableNumber) {
        return "t_" + buildDetailEntityName(tableNumber);
    }
}
