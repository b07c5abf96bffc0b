/*
 * Writes a batch of IBCShipment objects over one transactional connection. Callers run init(),
 * then saveItem(i) for each shipment index, then end(): init() takes a connection from
 * DataStoreManager with autocommit off and prepares the insert and code statements from the first
 * shipment; saveItem() skips shipments whose bill number check succeeds and otherwise fills and
 * executes the insert; end() closes the statements, commits or rolls back and returns the
 * connection. Any failing saveItem() rolls back and sets ERROR_RAISED, so the batch ends
 * uncommitted. setLogger() turns on one log line per saved shipment.
 */
package com.privorix.shipment.impl.db.informix;

import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.database.DataStoreManager;
import com.privorix.development.utilities.applications.PasswordAuthenticator;
import com.privorix.development.utilities.applications.db.informix.ObjectManager;
import com.privorix.development.utilities.log.Logger;

import java.sql.PreparedStatement;
import java.util.Vector;

public class ShipmentManager extends ObjectManager {

    public String dbName;
    public boolean initialized = false;
    public boolean usepass = false;
    public PreparedStatement ccodeStatement;
    /**
     * Set by a failing saveItem(), cleared by init(), and read by end() to choose between commit
     * and rollback.
     */
    public boolean ERROR_RAISED = false;
    public Logger filelogger;
    /**
     * Becomes true only through setLogger(); without it no log lines are written.
     */
    public boolean recordlog= false;

    public ShipmentManager(Vector shipments) {
        super(shipments);
    }

    /**
     * usepass makes init() install pa with DataStoreManager and ask for a connection using it.
     */
    public ShipmentManager(Vector shipments, PasswordAuthenticator pa) {
        super(shipments, pa);
        this.usepass = true;
    }

    public void setLogger(Logger filelogger) {
        this.filelogger = filelogger;
        recordlog = true;
    }

    public void init() throws Exception {
        System.out.println("Start Shipment Manager");
        if (this.usepass) DataStoreManager.setPasswordAuthenticator(this.pa);
        // Throws on an empty vector; every item shares the first shipment's database and
        // statements.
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
        } catch (Exception e) {
            // A connection obtained before the failure goes back to DataStoreManager.
            if (this.conn != null) {
                this.conn.setAutoCommit(true);
                DataStoreManager.returnDataBaseConnectionTo(this.conn, dbName);
            }
            throw new Exception(e.getMessage() + " @ init()");
        }
        this.initialized = true;
        this.ERROR_RAISED = false;
    }

    public void saveItem(int itemID) throws Exception {
        try {
            if (!this.initialized)
                throw new Exception("Manager not Initialized");

            final IBCShipment shipment = 
                    (IBCShipment) this.objects.elementAt(itemID);
            // A shipment for which checkBillNumber returns true is neither inserted nor logged,
            // and the call still succeeds.
            if (!shipment.checkBillNumber(this.s)) {
                shipment.setCodes(this.ccodeStatement);
                shipment.fillPreparedStatement(this.ps);
                this.ps.executeUpdate();
                if (recordlog)
                    this.log(shipment, itemID);
            }
        } catch (Exception t) {
            t.printStackTrace(System.out);
            this.ERROR_RAISED = true;
            // Rolls back everything uncommitted on the connection, including items saved earlier
            // in this batch.
            this.conn.rollback();
            throw new Exception(t.getMessage() + " @ saveItem()");
        }
    }

    public void end() throws Exception {
        System.out.println("Finalize Gateway Shipment Manager.");
        try {
            if (!this.initialized)
                throw new Exception("Manager not Initialized");

            // Throws if init() never completed, so these statements are never null here.
            this.ccodeStatement.close();
            this.ps.close();
            this.s.close();

            // Commits only if no saveItem() failed since init(); otherwise what later items left is
            // rolled back, since turning autocommit back on would commit it. Autocommit is turned
            // back on either way before the connection is returned to DataStoreManager.
            if (!this.ERROR_RAISED) {
                System.out.print("Commit Changes........");
                this.conn.commit();
                System.out.println("Done.");
            } else {
                this.conn.rollback();
            }
            this.conn.setAutoCommit(true);
            DataStoreManager.returnDataBaseConnectionTo(this.conn, dbName);
            System.gc();
        } catch (Exception x) {
            throw new Exception(x.getMessage() + " @ finalize()");
        }
    }

    /**
     * Writes the bill number, both shipper references, the item index passed to saveItem(), the
     * recipient name and the quoted address, separated by commas.
     */
    public void log(final IBCShipment shipment, int counter) {
        IBCCustomer shipr = shipment.getAirwaybill().getShipper();
        Customer cust = shipment.getAirwaybill().getRecipient();
        final StringBuilder bf = new StringBuilder();
        bf.append(String.format("%s , %s , %s , %d , %s",
                shipment.getAirwaybill().getAirBillNumber(),
                shipr.getShipperReferenceNumber(),
                shipr.getSecondShipperReferenceNumber(),
                counter,
                cust.getName()));
        bf.append(String.format(",\"%s\"", cust.getConsolidatedAddress()));
        try {
            Logger.log(bf.toString());
        } catch (Exception e) {
            System.out.printf("Could Not log entry for %s%n", shipment.getAirwaybill().getAirBillNumber());
            System.out.println(e.getMessage());
        }
    }
}
