// Stand-in for the host platform: a form field's property (name and metadata type).
package kd.bos.entity.property;

public class FieldProp {

    private final String name;
    private final String type;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
