package kd.fi.pa.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体的分片字段：宿主为实体声明的分片字段，未声明则无
 */
public class ShardingUtil {

    /** A new mutable set of the sharding fields the entity's metadata declares. */
    public static Set<String> getShardingFields(String entityNumber) {
        return new HashSet<>(EntityMetadataCache.getDataEntityType(entityNumber).getShardingFields());
    }

    public static boolean isShardingEntity(String entityNumber) {
        return !getShardingFields(entityNumber).isEmpty();
    }
}
