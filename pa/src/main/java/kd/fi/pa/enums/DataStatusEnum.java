/*
 * Processing status of a data row, where SOURCE is 0 and ADJUST is 5; getLongCode widens the same
 * int code.
 */
package kd.fi.pa.enums;

public enum DataStatusEnum {
    SOURCE(0), ALLOCATE(1), OFF_ALLOCATE(2), DERIVATION(3), OFF_DERIVATION(4), ADJUST(5);

    private final int code;

    DataStatusEnum(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }
}
