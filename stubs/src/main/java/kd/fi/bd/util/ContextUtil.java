/*
 * Stand-in for the finance base-data module (kd.fi.bd): the request context.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    /** The current user. */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
