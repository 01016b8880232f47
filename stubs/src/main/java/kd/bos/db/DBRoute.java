// Stand-in for the host platform: a named database route (every route is the one H2 database).
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
