// Stand-in for the host platform: the ordered columns of a DataSet (names match case-insensitively).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the fields in order with a lower-cased name-to-index map, so lookups ignore case; an
 * unknown name throws unless the caller asks for -1.
 */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            // the first of two equal names wins
            indexes.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(buildFields(names, types));
    }

    private static Field[] buildFields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** -1 for an unknown name unless failOnMissing. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer index = indexes.get(name.toLowerCase(Locale.ROOT));
        if (index == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("Field not found: " + name + " in " + this);
            }
            return -1;
        }
        return index;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
