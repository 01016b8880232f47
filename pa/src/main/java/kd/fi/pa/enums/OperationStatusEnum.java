/*
 * Use flag of a row: the summary handler sets USED (1) on details it has summed and UNUSED (0) on
 * new summary rows.
 */
package kd.fi.pa.enums;

public enum OperationStatusEnum {
    UNUSED(0), USED(1);

    private final int code;

    OperationStatusEnum(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }
}
