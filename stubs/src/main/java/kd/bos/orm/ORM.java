// Stand-in for the host platform: the ORM entry point (row counts).
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QuerySql;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return QuerySql.count(entityName, filters);
    }
}
