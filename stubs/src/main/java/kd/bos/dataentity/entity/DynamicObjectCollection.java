// Stand-in for the host platform: the rows of an entry or multi-select field, or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Map;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> rowProperties;

    public DynamicObjectCollection(Map<String, String> rowProperties) {
        this.rowProperties = rowProperties;
    }

    public DynamicObject addNew() {
        DynamicObject row = DynamicObject.createNew(null, rowProperties);
        add(row);
        return row;
    }
}
