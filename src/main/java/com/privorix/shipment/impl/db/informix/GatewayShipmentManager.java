/*
 * Saves a batch of shipments through each shipment's own gateway-with-history routine rather than
 * the parent's prepared insert. init() follows the parent's steps (password authenticator, a
 * connection with autocommit off for the first shipment's database, the insert and code
 * statements) and also resolves a user station for the authenticator's user name. saveItem()
 * passes that station with every shipment, and end() inherited from ShipmentManager closes the
 * statements and commits or rolls back. Its log line adds the shipment serial key and, when
 * present, the recipient's company name.
 */
package com.privorix.shipment.impl.db.informix;

import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.database.DataStoreManager;
import com.privorix.development.utilities.applications.PasswordAuthenticator;
import com.privorix.development.utilities.log.Logger;

import java.util.Vector;

public class GatewayShipmentManager extends ShipmentManager {
    /**
     * Set once by init() through calculateUserStation and handed to every
     * performGatewayWithHistory call; null until init() succeeds.
     */
    private String user_station;
    private final String username;

    /**
     * Always runs in password mode, and the user name is read straight from pa, so pa must not be
     * null.
     */
    public GatewayShipmentManager(Vector shipments, PasswordAuthenticator pa) {
        super(shipments, pa);
        this.usepass = true;
        username = pa.userName;
    }

    public void init() throws Exception {
        System.out.println("Start Gateway Shipment Manager");
        if (this.usepass) DataStoreManager.setPasswordAuthenticator(this.pa);
        // elementAt(0) throws on an empty vector; the database name and both statements come from
        // the first shipment alone and are reused for every item.
        IBCShipment first = (IBCShipment) this.objects.elementAt(0);
        this.dbName = first.getDatabaseName();
        this.conn = null;
        try {
            this.conn = DataStoreManager.getDataBaseConnectionFor(
                    dbName, usepass);
            this.conn.setAutoCommit(false);
            this.ps = this.conn.prepareStatement(first
                    .getPreparedStatementQuery());
            this.ccodeStatement = this.conn.prepareStatement(first
                    .getCodeQuery());
            this.s = this.conn.createStatement();
            // The station lookup runs inside the try, so if it fails the connection still goes
            // back through the catch below.
            user_station = first.calculateUserStation(conn, username);

        } catch (Exception e) {
            // A connection obtained before the failure goes back to DataStoreManager.
            if (this.conn != null) {
                this.conn.setAutoCommit(true);
                DataStoreManager.returnDataBaseConnectionTo(this.conn, dbName);
            }
            // Only the message is kept, with a suffix naming the method; the original exception
            // and its stack are not chained.
            throw new Exception(e.getMessage() + " @ init()");
        }
        this.initialized = true;
        this.ERROR_RAISED = false;
    }

    public void saveItem(int itemID) throws Exception {
        try {
            if (!this.initialized)
                throw new Exception("Manager not initialized.");
            final IBCShipment shipment = 
                (IBCShipment)this.objects.elementAt(itemID);
            shipment.setCodes(this.ccodeStatement);
            // Only a result of -1 counts as failure; any other value is accepted as saved.
            int res = shipment.performGatewayWithHistory(conn, user_station);
            if (res == -1)
                throw new Exception("Item did not save correctly.");
            if(recordlog) log(shipment, itemID);
        } catch (Exception t) {
            t.printStackTrace(System.out);
            this.ERROR_RAISED = true;
            // The rollback undoes all uncommitted work on the shared connection, not just this
            // item, and ERROR_RAISED makes end() roll back as well.
            this.conn.rollback();
            throw new Exception(t.getMessage() + " @ saveItem()");
        }
    }

    public void log(final IBCShipment shipment, int counter) {
        IBCCustomer shipr= shipment.getAirwaybill().getShipper();
        Customer cust = shipment.getAirwaybill().getRecipient();
        final StringBuilder bf = new StringBuilder();
        bf.append(String.format("%d , %s , %s , %s , %d , %s",
                shipment.serial_key,
                shipment.getAirwaybill().getAirBillNumber(),
                shipr.getShipperReferenceNumber(),
                shipr.getSecondShipperReferenceNumber(),
                counter,
                cust.getName()));
        if(null !=cust.getCompanyName() )bf.append(String.format(", %s", cust.getCompanyName()));
        bf.append(String.format(", \"%s\"",cust.getConsolidatedAddress()));
        // A logging failure is printed and swallowed, so it never triggers the rollback in
        // saveItem().
        try{ Logger.log(bf.toString());
        } catch(Exception e) {
            System.out.printf("Could Not log entry for %s%n", shipment.getAirwaybill().getAirBillNumber());
            System.out.println( e.getMessage());
        }
    }
}
