// Stand-in for the host platform: property of a field that holds an entity number (item class type).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends FieldProp {

    private MainEntityType itemType;
    private List<String> baseEntityIds;

    public ItemClassTypeProp(String name, String type) {
        super(name, type);
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
