// Stand-in for the host platform: a mutable AlgoX row over an Object[] (positions follow a RowMeta).
package kd.bos.algox;

import java.io.Serializable;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    /** The backing array, not a copy. */
    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
