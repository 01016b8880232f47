// Stand-in for the host platform: base data control units (an org without a ctrlunit is its own control unit).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCommonService {

    /** Each org's control unit, in the orgs' order. */
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityNumber, List<Long> orgIds) {
        List<Long> ctrlUnits = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            ctrlUnits.add(getCtrlUnit(orgId));
        }
        return ctrlUnits;
    }

    /** The org named in the org's ctrlunit, or the org itself when it names none. */
    public static Long getCtrlUnit(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "ctrlunit", new QFilter[] {new QFilter("id", "=", orgId)});
        long ctrlUnit = org == null ? 0L : org.getLong("ctrlunit");
        return ctrlUnit == 0L ? orgId : ctrlUnit;
    }
}
