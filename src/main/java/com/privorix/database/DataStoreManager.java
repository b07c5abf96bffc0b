/*
 * Keeps one pool per key: the database name, plus "/" and the user name under password login. It
 * records which pool each lent connection came from, so a connection can be handed back without
 * naming its pool. All public methods are static and synchronized on the class, so the maps,
 * settings and authenticator are shared across the process. With passwordAuth true,
 * setPasswordAuthenticator must be called first.
 */
package com.privorix.database;

import com.privorix.development.utilities.applications.PasswordAuthenticator;
import com.privorix.development.utilities.pool.JDBCConnectionPool;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One connection pool per database name and login mode, made on first use from the settings in
 * datastore.properties: &lt;name&gt;.url, &lt;name&gt;.user and &lt;name&gt;.password. With password
 * authentication the pool logs in as the PasswordAuthenticator that was set last.
 */
public class DataStoreManager {
    private static final Map<String, JDBCConnectionPool> pools = new HashMap<String, JDBCConnectionPool>();
    /**
     * Identity map, so a connection is found by reference rather than by equals; an entry lives
     * from checkout until it is returned.
     */
    private static final Map<Connection, JDBCConnectionPool> lent = new IdentityHashMap<Connection, JDBCConnectionPool>();
    private static Properties settings;
    private static PasswordAuthenticator authenticator;

    public static synchronized void setPasswordAuthenticator(PasswordAuthenticator pa) {
        authenticator = pa;
    }

    public static synchronized JDBCConnectionPool getDBPoolFor(String dbName, boolean passwordAuth) throws Exception {
        // "airbill" under password login as user "clerk" gives the key "airbill/clerk", and
        // without it just "airbill", so each login user gets a pool of its own.
        String key = dbName + (passwordAuth ? "/" + authenticator.userName : "");
        JDBCConnectionPool pool = pools.get(key);
        if (pool == null) {
            String url = getSettings().getProperty(dbName + ".url");
            if (url == null)
                throw new Exception("No data store is set up for database " + dbName);
            // settings is already loaded at this point, because getSettings ran just above.
            if (passwordAuth)
                pool = new JDBCConnectionPool(url, authenticator.userName, authenticator.password);
            else
                pool = new JDBCConnectionPool(url, settings.getProperty(dbName + ".user"), settings.getProperty(dbName + ".password"));
            pools.put(key, pool);
        }
        return pool;
    }

    public static synchronized Connection getDataBaseConnectionFor(String dbName, boolean usepass) throws Exception {
        JDBCConnectionPool pool = getDBPoolFor(dbName, usepass);
        Connection c = (Connection) pool.checkOut();
        lent.put(c, pool);
        return c;
    }

    /**
     * Back into the pool the connection was checked out of.
     */
    public static synchronized void returnDataBaseConnectionTo(Connection c, String dbName) throws Exception {
        // The pool is found from the connection itself; dbName only goes into the error message.
        JDBCConnectionPool pool = lent.remove(c);
        if (pool == null)
            throw new Exception("The connection was not checked out for database " + dbName);
        pool.checkIn(c);
    }

    /**
     * Not synchronized itself, but its only caller holds the class lock. A failed load leaves
     * settings null, so the next call tries again.
     */
    private static Properties getSettings() throws Exception {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = DataStoreManager.class.getResourceAsStream("/datastore.properties")) {
                if (in == null)
                    throw new Exception("datastore.properties is not on the classpath");
                p.load(in);
            }
            settings = p;
        }
        return settings;
    }
}
