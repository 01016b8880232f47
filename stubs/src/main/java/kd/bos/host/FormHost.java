// Stand-in for the host platform: opens a form from `forms/<formId>.json` and runs its plug-in's hooks.
package kd.bos.host;

import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form metadata: {"plugin": class, "fields": {key: type}, "controls": {key: "button"|"panel"|"progressbar"|...},
 * "values": {key: initial value}}. Field types are the entity metadata types plus "itemclasstype" (an entity
 * number) and "itemref:<itemclasstype field>" (a reference to the entity that field names).
 */
public final class FormHost {

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(customParams);
        return open(parameter);
    }

    @SuppressWarnings("unchecked")
    public static FormView open(FormShowParameter parameter) {
        Map<String, Object> meta;
        try (InputStream in = FormHost.class.getClassLoader().getResourceAsStream("forms/" + parameter.getFormId() + ".json")) {
            meta = new ObjectMapper().readValue(in, Map.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read form " + parameter.getFormId(), e);
        }
        FormModel model = new FormModel((Map<String, String>) meta.get("fields"), (Map<String, Object>) meta.getOrDefault("values", Map.of()));
        FormView view = new FormView(parameter, model, (Map<String, String>) meta.getOrDefault("controls", Map.of()));
        AbstractFormPlugin plugin;
        try {
            plugin = (AbstractFormPlugin) Class.forName((String) meta.get("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in of form " + parameter.getFormId(), e);
        }
        plugin.setView(view);
        model.setPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(model));
        return view;
    }
}
