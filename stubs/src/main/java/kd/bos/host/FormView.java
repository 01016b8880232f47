// Stand-in for the host platform: a headless form view that records what its plug-in asks it to do.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class FormView implements IFormView {

    public record Confirm(String message, MessageBoxOptions options, String callBackId,
                          ConfirmCallBackListener listener) {
    }

    private final FormShowParameter parameter;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public void put(String key, String value) {
            cache.put(key, value);
        }

        public String get(String key) {
            return cache.get(key);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    FormView(FormShowParameter parameter, FormModel model, Map<String, String> controlTypes) {
        this.parameter = parameter;
        this.model = model;
        for (FieldProp prop : model.getProperties().values()) {
            String type = prop.getType();
            Control control;
            if (prop instanceof ItemClassTypeProp) {
                control = new ItemClassTypeEdit(prop.getName(), this, (ItemClassTypeProp) prop);
            } else if (type.startsWith("ref:") || type.startsWith("mulref:") || type.startsWith("itemref:")) {
                control = new BasedataEdit(prop.getName(), this, prop);
            } else {
                control = new FieldEdit(prop.getName(), this, prop);
            }
            controls.put(prop.getName(), control);
        }
        controlTypes.forEach((key, type) -> controls.put(key, "progressbar".equals(type) ? new ProgressBar(key, this) : new Control(key, this)));
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        // Tip, error and success notifications all go into one list here, so a check cannot tell
        // their kinds apart, while the platform shows each to the user in its own style.
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(new Confirm(message, options, null, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // Only recorded: no dialog appears, and the plug-in's confirmCallBack runs only when
        // answerConfirm is called for the last confirm.
        confirms.add(new Confirm(message, options, listener.getCallBackId(), listener));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only recorded: the form is not opened and none of its plug-in hooks run, unlike the
        // platform, which opens it for the user.
        shownForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
        // Headless: values are read straight from the model, there is nothing to redraw.
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> data) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(data);
    }

    // ---- what a host or a test does

    public void click(String key) {
        controls.get(key).click();
    }

    public BeforeF7SelectEvent f7Select(String fieldKey) {
        return ((BasedataEdit) controls.get(fieldKey)).f7Select(model.refEntity(fieldKey));
    }

    /**
     * Answers the last confirm; one shown without a callback listener is only closed.
     */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        if (confirm.listener() != null) {
            confirm.listener().getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirm.callBackId(), result));
        }
    }

    public void tickProgress() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar) {
                ((ProgressBar) control).tick();
            }
        }
    }

    // ---- what the view was asked to do

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, Map.of());
    }

    public int getProgressPercent(String key) {
        return ((ProgressBar) controls.get(key)).getPercent();
    }

    public boolean isProgressStarted(String key) {
        return ((ProgressBar) controls.get(key)).isStarted();
    }
}
