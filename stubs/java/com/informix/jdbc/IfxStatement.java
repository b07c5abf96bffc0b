/*
 * STAND-IN for the Informix JDBC driver's statement type: no Informix server runs here. Every
 * statement that the stand-in driver (informix.standin.InformixDriver) prepares is one.
 */
package com.informix.jdbc;

import java.sql.SQLException;

public interface IfxStatement {

    /**
     * The SERIAL value that this statement's last insert generated.
     */
    int getSerial() throws SQLException;
}
