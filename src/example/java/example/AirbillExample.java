/*
 * Runs the airbill flow end to end in one process. It starts a bill host, writes two country rows
 * and hands the pooled connection back, then builds a request that answers from a form map.
 * IBCSetter fills an Airwaybill from that request, using a number from the bill host at the port
 * the host reports. The bill is saved and then tracked by its number until a shipper is found or
 * the retries run out.
 */
package example;

import billhost.BillHost;
import com.privorix.courier.delivery.entity.IBCSetter;
import com.privorix.database.DataStoreManager;
import com.privorix.shipment.Airwaybill;
import com.privorix.shipment.impl.track.TrackManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * Plays the web front end: fills an airbill from a form with a number from the bill host, saves
 * it and tracks it back. The bill host and the Informix database are the stand-ins in stubs/.
 */
public class AirbillExample {

    public static void main(String[] args) throws Exception {
        BillHost billHost = BillHost.start(0);

        // false selects the pool that logs in with the user and password in datastore.properties,
        // so no PasswordAuthenticator has to be set before this call.
        Connection c = DataStoreManager.getDataBaseConnectionFor("airbill", false);
        PreparedStatement countries = c.prepareStatement(
            "insert into ctry_c (ctry_code, ctry_name, primary_tlc) values (?, ?, ?)");
        // One row for US and one for GB, the two countries the form below sends in lower case for
        // shipper and recipient.
        for (String[] row : new String[][] { { "US", "UNITED STATES", "USA" }, { "GB", "UNITED KINGDOM", "LHR" } }) {
            countries.setString(1, row[0]);
            countries.setString(2, row[1]);
            countries.setString(3, row[2]);
            countries.executeUpdate();
        }
        countries.close();
        // Handing the connection back through DataStoreManager puts it on its pool's idle list for
        // reuse; it must be the same object that was checked out, or an exception is thrown.
        DataStoreManager.returnDataBaseConnectionTo(c, "airbill");

        Map<String, String> form = new HashMap<String, String>();
        form.put("shipp_acc_number", "40125");
        form.put("shipper_name", "Ann Lee");
        form.put("shipper_phone", "212-555-0100");
        form.put("co_name", "Lee Prints");
        form.put("shipper_address", "10 Hudson St");
        form.put("shipper_city", "New York");
        form.put("shipper_state", "New York");
        form.put("shipper_zip", "10013");
        form.put("shipper_country", "us");
        form.put("rec_name", "Tom Gray");
        form.put("rec_address", "5 Fleet St");
        form.put("rec_city", "London");
        form.put("rec_state", "");
        form.put("rec_zip", "EC4Y 1AA");
        form.put("rec_country", "gb");
        form.put("declared_weight", "2");
        form.put("weightSymbol", Airwaybill.POUNDS_FLAG);
        form.put("definition", "DOC");
        form.put("description", "Proofs");
        form.put("value", "150");
        form.put("packaging_option", "P");
        form.put("service_option", "ST");
        form.put("payment_option", "P");
        form.put("platinum_service", "U");
        form.put("pieces", "1");
        // Every call on the proxy returns the form value keyed by its first argument, so
        // getParameter("rec_city") gives "London" and a field not in the map gives null.
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(
            ServletRequest.class.getClassLoader(), new Class<?>[] { ServletRequest.class },
            (proxy, method, arguments) -> form.get(arguments[0]));

        IBCSetter setter = new IBCSetter();
        setter.setGenerateBillNumber(true);
        // The host string is built from the port the running bill host reports, so the setter
        // reaches this host and no other.
        setter.setHostAndPort("localhost:" + billHost.getPort());
        Airwaybill bill = setter.generateAirbill(request, new Airwaybill("airborne", "airbill"));
        IBCSetter.saveData(bill);

        // saveData stores the bill in a thread of its own.
        TrackManager tracker = new TrackManager(bill.getAirBillNumber());
        tracker.setDatabaseName("airbill");
        String shipper = tracker.track();
        // Retries up to 50 times, 100 ms apart (about five seconds), while tracking answers "NF";
        // after that the last answer is printed as it is.
        for (int i = 0; i < 50 && shipper.equals("NF"); i++) {
            Thread.sleep(100);
            shipper = tracker.track();
        }
        System.out.println("Airbill number: " + bill.getAirBillNumber());
        System.out.println("CSV line:       " + bill.toCSVString());
        System.out.println("Tracked shipper: " + shipper);
    }
}
