// Stand-in for the host's handler of a JDBC result set.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
