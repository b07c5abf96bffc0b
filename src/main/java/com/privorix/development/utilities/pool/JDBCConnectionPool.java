package com.privorix.development.utilities.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Connections to one database URL as one user. Idle connections are handed out again; a caller
 * may close a connection instead of checking it back in.
 */
public class JDBCConnectionPool {
    private String url;
    private String user;
    private String password;
    private Vector<Connection> idle = new Vector<Connection>();

    public JDBCConnectionPool(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * An idle open connection, or a new one when there is none.
     */
    public synchronized Object checkOut() throws SQLException {
        while (!idle.isEmpty()) {
            Connection c = idle.remove(idle.size() - 1);
            if (!c.isClosed())
                return c;
        }
        return DriverManager.getConnection(url, user, password);
    }

    public synchronized void checkIn(Object connection) {
        idle.addElement((Connection) connection);
    }
}
