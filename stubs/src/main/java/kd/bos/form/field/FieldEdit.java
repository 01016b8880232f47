// Stand-in for the host platform: the control of a model field.
package kd.bos.form.field;

import java.util.Map;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    protected final FieldProp property;

    public FieldEdit(String key, IFormView view, FieldProp property) {
        super(key, view);
        this.property = property;
    }

    public void setMustInput(boolean mustInput) {
        view.updateControlMetadata(key, Map.of("mustInput", mustInput));
    }
}
