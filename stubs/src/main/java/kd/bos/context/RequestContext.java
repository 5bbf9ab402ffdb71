/*
 * Stand-in for the host platform: the request context (current user and org), taken from the
 * "$context" row of the data file unless set.
 */
package kd.bos.context;

import java.util.Map;
import kd.bos.host.Store;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private Long userId;
    private Long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId != null ? userId : number("userid");
    }

    public long getOrgId() {
        return orgId != null ? orgId : number("orgid");
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    private static long number(String key) {
        Map<String, Object> ctx = Store.context();
        Object v = ctx.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
