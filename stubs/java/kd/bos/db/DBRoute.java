package kd.bos.db;

/** Stand-in for the platform's DBRoute: names a database route; every route is the one H2 database here. */
public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
