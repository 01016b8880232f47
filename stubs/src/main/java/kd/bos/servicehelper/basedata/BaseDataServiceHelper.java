// Stand-in for the host platform: which base data an org may use (what its control unit created).
package kd.bos.servicehelper.basedata;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", BaseDataCommonService.getCtrlUnit(orgId));
    }
}
