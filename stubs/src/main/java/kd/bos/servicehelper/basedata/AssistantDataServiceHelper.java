/*
 * Stand-in for the host platform: the org scope of assistant data (bos_assistantdata_detail.useorg,
 * empty = shared).
 */
package kd.bos.servicehelper.basedata;

public class AssistantDataServiceHelper {
    public static kd.bos.orm.query.QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId);
    }
}
