/*
 * Test helpers over the "airbill" database and one bill host started on first use. update and
 * query each check out a pooled connection, run one prepared statement with positional values, and
 * return the connection in finally. referenceData seeds countries and a user once per JVM, guarded
 * by a static flag. shipment and airbillForm build sample input that tests change as they need,
 * form wraps a map as a request, and await polls query for rows written in the background.
 */
package com.privorix;

import billhost.BillHost;
import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.database.DataStoreManager;
import com.privorix.development.utilities.pool.JDBCConnectionPool;
import com.privorix.shipment.Airwaybill;
import com.privorix.shipment.impl.db.informix.IBCShipment;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * The tests' side of the stand-ins: the airbill database, the bill host and a web form.
 */
public class StandIns {
    public static final String DB = "airbill";
    /**
     * Static state, shared by every test in the same JVM.
     */
    private static BillHost billHost;
    private static boolean referenceData;

    /**
     * Synchronized, so tests that run at once start only one host; later calls get the same port.
     */
    public static synchronized int billHostPort() throws Exception {
        if (billHost == null)
            billHost = BillHost.start(0);
        return billHost.getPort();
    }

    public static void update(String sql, Object... values) throws Exception {
        Connection c = DataStoreManager.getDataBaseConnectionFor(DB, false);
        try (PreparedStatement s = c.prepareStatement(sql)) {
            // Values bind in order to parameters 1..n through setObject, so the driver chooses
            // each SQL type.
            for (int i = 0; i < values.length; i++)
                s.setObject(i + 1, values[i]);
            s.executeUpdate();
        } finally {
            // In finally, so a failing statement still returns the connection; otherwise it would
            // stay in DataStoreManager's lent map and never go back to the pool.
            DataStoreManager.returnDataBaseConnectionTo(c, DB);
        }
    }

    /**
     * The first column of the first row, or null when there is none.
     */
    public static String query(String sql, Object... values) throws Exception {
        Connection c = DataStoreManager.getDataBaseConnectionFor(DB, false);
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                s.setObject(i + 1, values[i]);
            ResultSet r = s.executeQuery();
            // Reads only the first column of the first row and ignores any other rows.
            return r.next() ? r.getString(1) : null;
        } finally {
            DataStoreManager.returnDataBaseConnectionTo(c, DB);
        }
    }

    /**
     * The connection the airbill pool hands out next: the one checked in last.
     */
    public static Object idleConnection() throws Exception {
        // checkOut takes the last idle connection and checkIn puts it back at the end, so the
        // object returned is the one handed out next. If no connection was idle, a new one is
        // opened and left idle.
        JDBCConnectionPool pool = DataStoreManager.getDBPoolFor(DB, false);
        Object c = pool.checkOut();
        pool.checkIn(c);
        return c;
    }

    /**
     * Waits for a query, such as one on a row saved in the background, to find something.
     */
    public static String await(String sql, Object... values) throws Exception {
        String found = query(sql, values);
        // Up to 50 retries, 100 ms apart, so about five seconds plus query time; returns null if
        // nothing is found by then.
        for (int i = 0; i < 50 && found == null; i++) {
            Thread.sleep(100);
            found = query(sql, values);
        }
        return found;
    }

    /**
     * The countries the tests ship between, and the user "clerk" at station JFK.
     */
    public static synchronized void referenceData() throws Exception {
        // The flag is set only after all three inserts succeed, so after a failure the next call
        // runs all three again, including any that already went in.
        if (!referenceData) {
            update("insert into ctry_c (ctry_code, ctry_name, primary_tlc) values (?, ?, ?)", "US", "UNITED STATES", "USA");
            update("insert into ctry_c (ctry_code, ctry_name, primary_tlc) values (?, ?, ?)", "GB", "UNITED KINGDOM", "LHR");
            update("insert into users (username, station) values (?, ?)", "clerk", "JFK");
            referenceData = true;
        }
    }

    /**
     * A shipment of a bill from New York City to Albany, ready to save.
     */
    public static IBCShipment shipment(String billNumber) {
        IBCCustomer shipper = new IBCCustomer();
        shipper.setShipperAccountNumber("40125");
        shipper.setName("Ann Lee");
        shipper.setCompanyName("Lee Prints");
        // This address is 35 characters. Customer.setAddresses would split it at the last space
        // within the first 25 ("1200 Avenue of the Americ"), giving "1200 Avenue of the" and
        // "Americas Suite 5".
        shipper.setAddress("1200 Avenue of the Americas Suite 5");
        shipper.setCity("New York");
        shipper.setState("NY");
        shipper.setZip("10036");
        shipper.setCountry("US");
        shipper.setPhone("212-555-0100");
        Customer recipient = new Customer();
        // Loaded as consignee and not shipper, so reading starts at field 0. The empty fourth
        // field becomes a null second line, and the last two fields fill email and tax id.
        recipient.loadCSVString("\"Tom Gray\",\"Gray Ltd\",\"5 Main St\",,\"Albany\",\"NY\",\"12207\",\"USA\","
            + "\"518-555-0100\",\"tom@gray.example\",\"TX-1\"", true, false);
        Airwaybill bill = new Airwaybill("airborne", DB);
        bill.setShipper(shipper);
        bill.setRecipient(recipient);
        bill.setAirBillNumber(billNumber);
        bill.setPieces(2);
        bill.setWeight("3");
        bill.setWeightSymbol(Airwaybill.POUNDS_FLAG);
        bill.setDefinition("DOC");
        bill.setPaymentOption("P");
        bill.setPackaging("P");
        bill.setServiceOption("ST");
        IBCShipment shipment = new IBCShipment();
        shipment.setDatabaseName(DB);
        shipment.setAirwaybill(bill);
        return shipment;
    }

    public static ServletRequest form(Map<String, String> fields) {
        // Same pattern as the example: every call returns the map value keyed by its first
        // argument, and null for an unknown field.
        return (ServletRequest) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
            new Class<?>[] { ServletRequest.class }, (proxy, method, args) -> fields.get(args[0]));
    }

    /**
     * The fields of a filled-in airbill form, New York to London; tests change what they need.
     */
    public static Map<String, String> airbillForm() {
        Map<String, String> f = new HashMap<String, String>();
        // Keys and values alternate, and the loop steps by two; a pair missing its value would
        // throw ArrayIndexOutOfBoundsException.
        String[] pairs = {
            "shipp_acc_number", "40125", "shipper_name", "Ann Lee", "shipper_phone", "212-555-0100",
            "co_name", "Lee Prints", "shipper_address", "10 Hudson St", "shipper_city", "New York",
            "shipper_state", "New York", "shipper_zip", "10013", "shipper_country", "us",
            "rec_name", "Tom Gray", "rec_address", "5 Fleet St", "rec_city", "London", "rec_state", "",
            "rec_zip", "EC4Y 1AA", "rec_country", "gb", "declared_weight", "2", "weightSymbol", "lbs",
            "definition", "DOC", "description", "Proofs", "value", "150", "packaging_option", "P",
            "service_option", "ST", "payment_option", "P", "platinum_service", "U", "pieces", "1" };
        for (int i = 0; i < pairs.length; i += 2)
            f.put(pairs[i], pairs[i + 1]);
        return f;
    }
}
