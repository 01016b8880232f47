/*
 * Codes for a model dimension's necessity; the summary handler compares PERIOD's code "2" with
 * necessity_dim.
 */
package kd.fi.pa.enums;

public enum DimensionNecessityEnum {
    ORG("1"), PERIOD("2"), ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
