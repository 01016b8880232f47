// Stand-in for the host platform: control of a field holding an entity number, with combo items.
package kd.bos.form.field;

import java.util.List;
import java.util.Map;

import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;

public class ItemClassTypeEdit extends FieldEdit {

    public ItemClassTypeEdit(String key, IFormView view, ItemClassTypeProp property) {
        super(key, view, property);
    }

    public ItemClassTypeProp getProperty() {
        return (ItemClassTypeProp) property;
    }

    public void setComboItems(List<ComboItem> items) {
        view.updateControlMetadata(key, Map.of("comboItems", items));
    }
}
