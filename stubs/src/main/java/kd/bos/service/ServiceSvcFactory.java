/*
 * Stand-in for the host platform: service lookup. The parameter service answers the root org: the
 * org without a parent.
 */
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceSvcFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterHelperService.class) {
            return (T) (IParameterHelperService) () -> {
                DynamicObject root = BusinessDataServiceHelper.loadSingle("bos_org", "id",
                        new QFilter[] {new QFilter("parent", "is null")});
                return root == null ? 0L : (Long) root.getPkValue();
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
