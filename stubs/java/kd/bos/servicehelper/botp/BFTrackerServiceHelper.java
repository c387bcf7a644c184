package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the platform's BFTrackerServiceHelper: source bills read from the bill-link records (botp_billtracker). */
public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("botp_billtracker", "sbilltype,sbillid", new QFilter[]{
                new QFilter("tbilltype", "=", entityNumber), new QFilter("tbillid", "in", Arrays.asList(billIds))})) {
            result.computeIfAbsent(row.getString("sbilltype"), k -> new HashSet<>()).add(row.getLong("sbillid"));
        }
        return result;
    }
}
