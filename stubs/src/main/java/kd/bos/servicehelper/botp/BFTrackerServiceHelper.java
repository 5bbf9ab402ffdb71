/*
 * Stand-in for the host platform: source bills of target bills, from the bos_botp_link records.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("bos_botp_link", "sbillid,tbillid",
                new QFilter[] {new QFilter("tentity", "=", entity), new QFilter("tbillid", "in", Arrays.asList(ids))})) {
            // Each row carries only the source bill id in this stub; platform rows also name the
            // source table and entry.
            result.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(link.getLong("sbillid"))));
        }
        return result;
    }
}
