// Stand-in for the host platform: a form's data model; references hold loaded objects, changes reach the plug-in.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    private final Map<String, FieldProp> props = new LinkedHashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private AbstractFormPlugin plugin;
    private boolean init;

    FormModel(Map<String, String> fields, Map<String, Object> initialValues) {
        fields.forEach((name, type) -> {
            props.put(name, "itemclasstype".equals(type) ? new ItemClassTypeProp(name, type) : new FieldProp(name, type));
            values.put(name, convert(name, null));
        });
        initialValues.forEach((name, value) -> values.put(name, convert(name, value)));
    }

    void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public Map<String, FieldProp> getProperties() {
        return props;
    }

    /**
     * The entity a ref, mulref or itemref field points at; an itemref takes it from its item class type field.
     */
    public String refEntity(String key) {
        String type = props.get(key).getType();
        String target = type.substring(type.indexOf(':') + 1);
        return type.startsWith("itemref:") ? (String) values.get(target) : target;
    }

    @Override
    public Object getValue(String key) {
        if (!props.containsKey(key) && key.endsWith("_id")) {
            DynamicObject obj = (DynamicObject) getValue(key.substring(0, key.length() - 3));
            return obj == null ? 0L : obj.getLong("id");
        }
        if (!props.containsKey(key)) {
            throw new IllegalArgumentException("No field " + key + " on this form");
        }
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = getValue(key);
        Object newValue = convert(key, value);
        values.put(key, newValue);
        if (!init && !Objects.equals(identity(oldValue), identity(newValue))) {
            plugin.propertyChanged(new PropertyChangedArgs(props.get(key), new ChangeData[]{new ChangeData(newValue)}));
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    /**
     * A reference takes an object or an id (loaded); a multi-select takes an array or collection of either.
     */
    private Object convert(String key, Object value) {
        String type = props.get(key).getType();
        if (type.startsWith("mulref:")) {
            DynamicObjectCollection rows = new DynamicObjectCollection(MainEntityType.getMulrefProperties(type));
            Collection<?> items = value == null ? List.of() : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object item : items) {
                rows.addNew().set("fbasedataid", load(item, refEntity(key)));
            }
            return rows;
        }
        if (type.startsWith("ref:") || type.startsWith("itemref:")) {
            return value == null ? null : load(value, refEntity(key));
        }
        return value;
    }

    private static DynamicObject load(Object value, String entity) {
        return value instanceof DynamicObject ? (DynamicObject) value : BusinessDataServiceHelper.loadSingle(value, entity);
    }

    /**
     * What a change is judged by: ids for references and multi-selects, the value otherwise.
     */
    private static Object identity(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
            return ids;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
