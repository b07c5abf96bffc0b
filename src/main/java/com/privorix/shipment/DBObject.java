package com.privorix.shipment;

import com.privorix.development.utilities.pool.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base for objects that reach the database. Connections come from the pool picked by databaseName
 * and passwordAuthenticate, so set both before the first connection is requested.
 */
public class DBObject {

    /**
     * Passed to the pool lookup as it stands if setDatabaseName is never called.
     */
    private String databaseName = "UNSPECIFIED";
    private boolean passwordAuthenticate = false;

    /**
     * The pool is looked up on every call. Return a connection while the name and flag still match
     * the pool it came from.
     */
    protected JDBCConnectionPool getJDBCConnectionPool() throws Exception {
        return ShipmentSystem.getConnectionPool(getDatabaseName(), getPasswordAuthenticate());
    }

    /**
     * Synchronized on this instance only; other DBObject instances can check out at the same time.
     */
    protected synchronized Connection getConnection() throws Exception {
        return (Connection) getJDBCConnectionPool().checkOut();
    }

    protected synchronized void returnConnection(Connection connection) throws Exception {
        getJDBCConnectionPool().checkIn(connection);
    }
    
    /**
    * <code>getTransactionConnection</code> to create a connection that may not auto-commit
    * right away.  This is useful for transactions that need to be rolledback.  The connection
    * must be explicitly made to auto-commit once the transaction is complete before it
    * is returned.
    * 
    * @param DB_NAME The <code>String</code>: database name
    * @exception Exception
    */
    public Connection getTransactionConnection(String DB_NAME) throws Exception {
        Connection c = getConnection();
        // Auto-commit is off, so the caller must commit or roll back before handing the connection
        // back.
        c.setAutoCommit(false);
        return c;
    }
    
    /**
    * <code>returnTransactionConnection</code> will return the connection to the pool
    * and will set it to auto-commit..
    * 
    * @param DB_NAME The <code>String</code>: database name
    * @param c The <code>Connection</code>: Connection
    * @exception Exception
    */
    public void returnTransactionConnection(String DB_NAME, Connection c) throws Exception {
        // Under JDBC, turning auto-commit back on during an open transaction commits it. Roll back
        // first if the work should be discarded. This runs before check-in so the next borrower
        // gets auto-commit mode; a connection whose implied commit fails is closed instead.
        try {
            c.setAutoCommit(true);
        } catch (SQLException x) {
            c.close();
            throw x;
        }
        returnConnection(c);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setPasswordAuthenticate(boolean _passwordAuthenticate) {
        this.passwordAuthenticate = _passwordAuthenticate;
    }

    public boolean getPasswordAuthenticate() {
        return passwordAuthenticate;
    }

  /**
   * <code>preparedStatementQuery</code> runs a parameterized query.  The statement
   * stays open; release it with {@link #finalize(ResultSet)}.
   *
   * @param connection a <code>Connection</code> value
   * @param qry The sql query
   * @param vals the parameter values
   * @return a <code>ResultSet</code> value
   * @exception Exception if an error occurs
   */
  public ResultSet preparedStatementQuery(Connection connection, String qry, Object... vals) throws Exception {
    PreparedStatement statement = null;
    try {
      // The statement is left open because the returned ResultSet depends on it; closing the
      // statement would close the set. It is closed here only when the query fails.
      statement = connection.prepareStatement(qry);
      int counter = 0;
      for(final Object obj : vals) {
        // JDBC parameter indices start at 1, so the counter is raised before use.
        ++counter;
        statement.setObject(counter, obj);
      }
      return statement.executeQuery();
    }
    catch(java.sql.SQLException l) {
      l.printStackTrace(System.err);
      if (statement != null) statement.close();
      throw l;
    }
  }
  
    /**
    * <code>finalize</code> closes the result set and its statement.
    *
    * @param set The <code>ResultSet</code>
    */
    public void finalize(ResultSet set) {
    try {
        // The statement is fetched before the set is closed, because ResultSet methods throw once
        // the set is closed.
        Statement s = set.getStatement();
        set.close();
        s.close();
    } catch(SQLException x) {
      System.err.println("Result set could not be closed.");
    }
  } //finalize
    
    /**
    * <code>preparedStatementUpdate</code> runs a parameterized update with
    * String values uppercased.
    *
    * @param connection a <code>Connection</code> value
    * @param qry The sql query
    * @param vals the parameter values
    * @return the update count
    * @exception Exception if an error occurs
    */
    public int preparedStatementUpdate(Connection connection, String qry, Object... vals) throws Exception {
        // Prepared outside the try so finally can close it; a failure to prepare propagates
        // without being logged.
        final PreparedStatement statement = connection.prepareStatement(qry);
        try {
            int counter = 0;
            for(final Object obj : vals) {
                ++counter;
                // String values are always uppercased on this path.
                setItem(obj, statement, counter, true);
            }
            return statement.executeUpdate();
        } catch(java.sql.SQLException l) {
            l.printStackTrace(System.err);
            throw l;
        } finally {
            statement.close();
        }
    }
     
    /**
    * <code>preparedStatementUpdateOptional</code> runs a parameterized update,
    * uppercasing String values only when requested.
    *
    * @param connection a <code>Connection</code> value
    * @param qry The sql query
    * @param uppercase whether String values are uppercased
    * @param vals the parameter values
    * @return the update count
    * @exception Exception if an error occurs
    */
    public int preparedStatementUpdateOptional(Connection connection, String qry, boolean uppercase, Object... vals) throws Exception {
        final PreparedStatement statement = connection.prepareStatement(qry);
        try {
            int counter = 0;
            for(final Object obj : vals) {
                ++counter;
                setItem(obj, statement, counter, uppercase);
            }
            return statement.executeUpdate();
        } catch(java.sql.SQLException l) {
            l.printStackTrace(System.err);
            throw l;
        } finally {
            statement.close();
        }
    }
    
    /**
    * <code>setItem</code> sets a parameter, or SQL NULL when the item is null.
    *
    * @param item the value
    * @param s the statement
    * @param count the parameter index
    * @param uppercase whether a String value is uppercased
    * @exception SQLException if an error occurs
    */
    public void setItem(Object item, PreparedStatement s, int count, boolean uppercase) throws SQLException {
        if(null != item) {
            if(item instanceof String) {
                final String sitem = (String) item;
                s.setString(count, uppercase ? sitem.toUpperCase() : sitem);
            } else {
                s.setObject(count, item);
            }
        } else {
            // Null is always bound with the CHAR type, whatever the column type.
            s.setNull(count, java.sql.Types.CHAR);
        }
    }
    
    /**
    * <code>setItem</code> sets SQL NULL for null, blank, "0", "0.00", "U" or "-1",
    * otherwise the uppercased value.
    *
    * @param item the value
    * @param s the statement
    * @param count the parameter index
    * @exception SQLException if an error occurs
    */
    public void setItem(String item, PreparedStatement s, int count) throws SQLException { //always uppercase
        // Sentinels are matched exactly, so "0.00" becomes NULL but "0.0" does not. Trimming is
        // only used for the blank test, so " ab " is stored as " AB ".
        if (null == item || item.trim().isEmpty() || item.equals("0") || item.equals("0.00") || item.equals("U") || item.equals("-1")) {
            s.setNull(count, java.sql.Types.CHAR);
        } else {
            setItem(item, s, count, true);
        }
    }
    
    /**
    * <code>setItem</code> sets the uppercased item, or item2 when item is null.
    *
    * @param item the value
    * @param item2 the fallback value
    * @param s the statement
    * @param count the parameter index
    * @exception SQLException if an error occurs
    */
    public void setItem(String item, String item2, PreparedStatement s, int count) throws SQLException {
        // Uppercasing is forced on.
        setItem(item, item2, s, count, true);
    }
    
    /**
    * <code>setItem</code> sets item, or item2 when item is null.
    *
    * @param item the value
    * @param item2 the fallback value
    * @param s the statement
    * @param count the parameter index
    * @param forceUppercase whether the value is uppercased
    * @exception SQLException if an error occurs
    */
    public void setItem(String item, String item2, PreparedStatement s, int count, boolean forceUppercase) throws SQLException {
        // If item is null, item2 must be non-null while uppercasing is on, or toUpperCase throws
        // NullPointerException.
        if (null == item) {
            s.setString(count, forceUppercase ? item2.toUpperCase() : item2);
        } else {
            s.setString(count, forceUppercase ? item.toUpperCase() : item);
        }
    }
    
    /**
    * <code>setItem</code> sets a positive int, otherwise SQL NULL.
    *
    * @param item the value
    * @param s the statement
    * @param count the parameter index
    * @exception SQLException if an error occurs
    */
    public void setItem(int item, PreparedStatement s, int count) throws SQLException {
        // Zero and negative values become NULL, so 0 cannot be stored through this overload.
        if (item > 0) {
            s.setInt(count, item);
        } else {
            s.setNull(count, java.sql.Types.INTEGER);
        }
    }
    
    /**
    * <code>setItem</code> sets a positive double, otherwise SQL NULL.
    *
    * @param item the value
    * @param s the statement
    * @param count the parameter index
    * @exception SQLException if an error occurs
    */
    public void setItem(double item, PreparedStatement s, int count) throws SQLException {
        // NaN fails the comparison and is also stored as NULL.
        if (item > 0) {
            s.setDouble(count, item);
        } else {
            s.setNull(count, java.sql.Types.DOUBLE);
        }
    }
}
