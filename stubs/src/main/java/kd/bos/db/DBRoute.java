// Stand-in for the host's database route (which database a statement goes to).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

}
