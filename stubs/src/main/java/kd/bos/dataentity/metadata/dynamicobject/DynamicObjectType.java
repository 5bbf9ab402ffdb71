/*
 * Stand-in for the host platform: the type of a DynamicObject (a bill, a base data record, an entry
 * row or a flat query row), holding its properties by name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    public void addProperty(DynamicProperty p) {
        DynamicProperty old = byName.put(p.getName(), p);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
    }

    /** The fields by name, as the host's entity types give them. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return new LinkedHashMap<>(byName);
    }
}
