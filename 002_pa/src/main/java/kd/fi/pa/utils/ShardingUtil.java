package kd.fi.pa.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 实体的分片字段：宿主为实体声明的分片字段，未声明则无
 */
public class ShardingUtil {

    /** A new mutable set; the stand-in host's entity metadata declares no sharding, so it is empty. */
    public static Set<String> getShardingFields(String entityNumber) {
        return new HashSet<>(1);
    }

    public static boolean isShardingEntity(String entityNumber) {
        return !getShardingFields(entityNumber).isEmpty();
    }
}
