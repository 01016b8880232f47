/*
 * Each getId call asks DB.genGlobalLongId for a fresh long key; the object holds no state of its
 * own.
 */
package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;

/**
 * 主键生成器：每次调用生成一个新的全局主键
 */
public class PAIdCreator implements Serializable {

    private static final long serialVersionUID = 1L;

    public long getId() {
        return DB.genGlobalLongId();
    }
}
