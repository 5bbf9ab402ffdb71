/*
 * Stand-in for the host platform: pairs an imported source map with the object it fills.
 */
package kd.bos.form.operate.webapi;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class RowMapper {
    private final DynamicObject targetObj;
    private final Map<String, Object> sourceObj;
    private final RowMapper parent;

    public RowMapper(DynamicObject targetObj, Map<String, Object> sourceObj, RowMapper parent) {
        this.targetObj = targetObj;
        this.sourceObj = sourceObj;
        this.parent = parent;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }

    public RowMapper getParent() {
        return parent;
    }
}
