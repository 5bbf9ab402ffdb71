/*
 * Stand-in for the host platform: an entry (a collection of rows) property of a bill.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp(String name) {
        super(name, "entry", null, null);
    }
}
