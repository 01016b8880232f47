package kd.fi.pa.helper;

import kd.bos.dlock.DLock;

/**
 * Lock keys of a model (per detail entity) and of a model/org/period, and what holds them.
 */
public class DLockHelper {

    public static String getMLockKey(String detailEntityNumber) {
        return "fi/pa/model/" + detailEntityNumber;
    }

    public static String getMOPLockKey(Long modelId, Long orgId, Long periodId) {
        return "fi/pa/mop/" + modelId + "_" + orgId + "_" + periodId;
    }

    public static boolean existsMLock(String lockKey) {
        return DLock.isLocked(lockKey);
    }

    public static String getDLockInfoMsg(String lockKey) {
        String holder = DLock.holderOf(lockKey);
        return holder == null ? lockKey + " is free" : lockKey + " is held by " + holder;
    }
}
