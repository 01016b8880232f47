/*
 * Measure kinds, where ORDINARY is 1 and CALCULATION is 2, exposed through an int code.
 */
package kd.fi.pa.enums;

public enum MeasureTypeEnum {
    ORDINARY(1), CALCULATION(2);

    private final int code;

    MeasureTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
