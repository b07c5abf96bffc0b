package com.privorix.shipment;

import com.privorix.database.DataStoreManager;
import com.privorix.development.utilities.pool.JDBCConnectionPool;

public class ShipmentSystem {
    public static JDBCConnectionPool connectionPool;
    public static String lastDbName = "x";
    
   /**
    * <code>getConnectionPool</code> returns a JDBC connection pool for the requested
    * database.
    *
    * @param dbName The <code>String</code>: database name
    * @param passwordAuth whether the pool uses password authentication
    * @return a <code>JDBCConnectionPool</code>
    * @exception Exception if an error occurs
    */
    public static JDBCConnectionPool getConnectionPool(String dbName, boolean passwordAuth) throws Exception {
        // The pool is fetched from DataStoreManager on every call; the static connectionPool and
        // lastDbName play no part here.
        return DataStoreManager.getDBPoolFor(dbName, passwordAuth);
    }
    
    public static void setJDBCConnectionPool(JDBCConnectionPool _connectionPool) {
        connectionPool = _connectionPool;
    }
}
