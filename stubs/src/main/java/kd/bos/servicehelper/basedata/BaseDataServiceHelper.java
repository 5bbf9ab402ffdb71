/*
 * Stand-in for the host platform: the org scope of base data. A record with a "useorg" is visible
 * to that org only; one without is shared. Entities without "useorg" need no filter (null).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("useorg") == null) {
            return null;
        }
        return new QFilter("useorg", "is null").or(new QFilter("useorg", "=", orgId));
    }
}
