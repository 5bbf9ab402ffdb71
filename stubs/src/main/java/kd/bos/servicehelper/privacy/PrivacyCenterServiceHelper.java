/*
 * Stand-in for the host platform: masks a value by the bos_privacy_rule of its field and scene
 * (keepfirst and keeplast characters kept, the rest shown as '*'); no rule, no mask.
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyCenterServiceHelper {
    public static Object getDesensitizeValue(IDataEntityProperty prop, String lang, String scene, DynamicObject obj,
            Object value) {
        if (value == null || prop == null) {
            return value;
        }
        DynamicObject rule = QueryServiceHelper.queryOne("bos_privacy_rule", "keepfirst,keeplast", new QFilter[] {
            new QFilter("field", "=", prop.getName()), new QFilter("scene", "=", scene)});
        String text = value.toString();
        if (rule == null) {
            return text;
        }
        int first = Math.min(rule.getInt("keepfirst"), text.length());
        int last = Math.min(rule.getInt("keeplast"), text.length() - first);
        return text.substring(0, first) + "*".repeat(text.length() - first - last) + text.substring(text.length() - last);
    }
}
