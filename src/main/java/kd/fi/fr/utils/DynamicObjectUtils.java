package kd.fi.fr.utils;

import java.util.Collections;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copying between data objects of different types that share property names.
 */
public class DynamicObjectUtils {
    /**
     * Copies the target's properties that the source also has, except the ignored ones; only the
     * included ones when includeKeys is given. Entries are copied row by row into new rows. The id
     * and the row seq are copied only when copyPk is set.
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, Set<String> ignoreKeys,
            Set<String> includeKeys, boolean copyPk) {
        Set<String> ignored = ignoreKeys == null ? Collections.emptySet() : ignoreKeys;
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String key = property.getName();
            if (ignored.contains(key) || (includeKeys != null && !includeKeys.contains(key))
                    || (!copyPk && ("id".equals(key) || "seq".equals(key))) || !source.containsProperty(key)) {
                continue;
            }
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyProperties(rows.addNew(), row, null, null, copyPk);
                }
            } else {
                target.set(key, value);
            }
        }
    }
}
