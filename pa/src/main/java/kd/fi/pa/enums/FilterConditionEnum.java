/*
 * Pairs each receiver or sender condition code with the operator text used to build a QFilter.
 */
package kd.fi.pa.enums;

/**
 * Code of a receiver/sender condition (comboreceive); operator is the QFilter operator.
 */
public enum FilterConditionEnum {
    IN("1", "in"), NOT_IN("2", "not in"), EQUAL("3", "="), NOT_EQUAL("4", "!=");

    private final String code;
    private final String operator;

    FilterConditionEnum(String code, String operator) {
        this.code = code;
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Returns null for an unknown or null code. For example, "3" gives EQUAL, whose operator is
     * "=", and "2" gives NOT_IN with "not in".
     */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
