// Stand-in for the host platform: a form's data model (field values; `<ref>_id` reads a reference's id).
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();
}
