package com.privorix.development.utilities.applications.db.informix;

import com.privorix.development.utilities.applications.PasswordAuthenticator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

/**
 * Base of the managers that work through a batch of objects over one database connection.
 */
public class ObjectManager {
    public Vector objects;
    public PasswordAuthenticator pa;
    public Connection conn;
    public PreparedStatement ps;
    public Statement s;

    public ObjectManager(Vector objects) {
        this.objects = objects;
    }

    public ObjectManager(Vector objects, PasswordAuthenticator pa) {
        this(objects);
        this.pa = pa;
    }
}
