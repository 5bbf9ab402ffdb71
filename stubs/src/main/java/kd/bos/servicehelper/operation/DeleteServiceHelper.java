/*
 * Stand-in for the host platform: deletes the records that pass the filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject o : found) {
            Store.delete(entity, o.getPkValue());
        }
        return found.length;
    }
}
