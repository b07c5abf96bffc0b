/*
 * Checks ShipmentManager and GatewayShipmentManager, which save a batch of shipments through init,
 * one saveItem call per index, and end. The batch helper prepares every shipment for the gateway
 * under clerk with EWR as route hub. The cases confirm that rows appear only after end, that one
 * failed item leaves none of the batch stored, and what each manager writes to its log.
 */
package com.privorix.shipment.impl.db.informix;

import static com.privorix.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privorix.development.utilities.applications.PasswordAuthenticator;
import com.privorix.development.utilities.log.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShipmentManagerTest {

    @BeforeAll
    static void data() throws Exception {
        referenceData();
    }

    private static Vector<IBCShipment> batch(String... billNumbers) {
        Vector<IBCShipment> shipments = new Vector<IBCShipment>();
        for (String number : billNumbers) {
            IBCShipment shipment = shipment(number);
            shipment.prepareGateway("clerk", 7);
            shipment.setRouteHub("EWR");
            shipments.add(shipment);
        }
        return shipments;
    }

    @Test
    void batchSavesEveryShipmentInOneTransactionAndLogsIt(@TempDir Path dir) throws Exception {
        // saveItem does not make rows visible; none can be seen until end is called.
        ShipmentManager manager = new ShipmentManager(batch("300000020", "300000021"));
        manager.setLogger(new Logger(dir.resolve("batch.log").toString()));
        manager.init();
        manager.saveItem(0);
        manager.saveItem(1);
        assertEquals("0", query("select count(*) from holding_tank where ibc_bill_num in (?, ?)", "300000020", "300000021"));
        manager.end();

        assertEquals("2", query("select count(*) from holding_tank where ibc_bill_num in (?, ?)", "300000020", "300000021"));
        // The log has one line per saved shipment; the second ends with its bill number, three
        // counts, the consignee name and the quoted address.
        List<String> log = Files.readAllLines(dir.resolve("batch.log"));
        assertEquals(2, log.size());
        assertTrue(log.get(1).endsWith("300000021 , 0 , 0 , 1 , Tom Gray,\"5 Main St, Albany, NY, 12207, USA\""), log.get(1));
    }

    @Test
    void aFailedItemRollsBackTheBatch() throws Exception {
        ShipmentManager manager = new ShipmentManager(batch("300000022", "300000023", "300000026"));
        ((IBCShipment) manager.objects.get(1)).setTransactionCode("x");
        manager.init();
        manager.saveItem(0);
        assertThrows(Exception.class, () -> manager.saveItem(1));
        // The batch still accepts an item after the failure, yet after end none of the three bills
        // is stored.
        manager.saveItem(2);
        manager.end();
        assertEquals("0", query("select count(*) from holding_tank where ibc_bill_num in (?, ?, ?)", "300000022", "300000023", "300000026"));
    }

    @Test
    void gatewayManagerSavesEachShipmentAtTheUsersStation(@TempDir Path dir) throws Exception {
        GatewayShipmentManager manager = new GatewayShipmentManager(batch("300000024", "300000025"), new PasswordAuthenticator("clerk", "secret"));
        manager.setLogger(new Logger(dir.resolve("gateway.log").toString()));
        manager.init();
        manager.saveItem(0);
        manager.saveItem(1);
        manager.end();

        // Both profiles made through the authenticated manager carry tp1_name JFK.
        assertEquals("2", query("select count(*) from profiles where tp1_name = ? and ibc_bill_num in (?, ?)", "JFK", "300000024", "300000025"));
        String key = query("select profile_key from profiles where ibc_bill_num = ?", "300000025");
        // The gateway log line carries the profile key ahead of the bill number.
        assertTrue(Files.readAllLines(dir.resolve("gateway.log")).get(1).contains(" - " + key + " , 300000025 , "));
    }
}
