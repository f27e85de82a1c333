/*
 * Stand-in for HotOA's platform library (hotlong.hotkm.base), which no registry serves:
 * JDBC connections to HotOA's database, from the settings database.url, database.user,
 * database.password and database.type (see hotkm.properties).
 */
package hotlong.hotkm.base.database;

import hotlong.hotkm.base.HotKMGlobals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionManager {

    public enum DatabaseType { ORACLE, SQLSERVER, MYSQL }

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(HotKMGlobals.getHotKMProperty("database.url"),
                HotKMGlobals.getHotKMProperty("database.user"),
                HotKMGlobals.getHotKMProperty("database.password"));
    }

    public static DatabaseType getDatabaseType() {
        return DatabaseType.valueOf(HotKMGlobals.getHotKMProperty("database.type"));
    }

    public static void closeConnection(ResultSet rs, Statement stmt, Connection con) {
        close(rs);
        close(stmt);
        close(con);
    }

    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // closing quietly
            }
        }
    }
}
