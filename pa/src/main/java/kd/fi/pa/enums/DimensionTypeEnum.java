/*
 * Maps the string code of a dimension type to its constant.
 */
package kd.fi.pa.enums;

/**
 * Code of pa_dimension.dimensiontype: base data (from dimensionsource) or date.
 */
public enum DimensionTypeEnum {
    DATABASE("1"), DATE("2");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Scans the constants for an exact, case-sensitive code match, so an unknown or null code
     * returns null and callers must check for it.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
