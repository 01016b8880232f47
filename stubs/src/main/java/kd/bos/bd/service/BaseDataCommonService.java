// Stand-in for the host platform: base data control units (each org is its own control unit).
package kd.bos.bd.service;

import java.util.List;

public class BaseDataCommonService {

    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityNumber, List<Long> orgIds) {
        return orgIds;
    }
}
