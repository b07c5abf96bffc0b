/*
 * Checks how IBCShipment writes bills to the holding tank and to the gateway profile tables,
 * reading the results back with SQL. Shipments come from the shared shipment(number) helper. Each
 * case uses its own bill numbers, so rows from other cases do not disturb the counts. Several
 * columns are joined with || in one query so they can be checked against a single string. The
 * connection case compares the idle pooled connection before and after each operation, and the
 * refusal cases confirm that nothing was stored.
 */
package com.privorix.shipment.impl.db.informix;

import static com.privorix.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privorix.courier.delivery.entity.IBCSetter;
import com.privorix.shipment.Airwaybill;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBCShipmentTest {

    @BeforeAll
    static void data() throws Exception {
        referenceData();
    }

    @Test
    void setterSavesTheFormsBillWithStateAndCountryCodes() throws Exception {
        Airwaybill bill = new IBCSetter().generateAirbill(form(airbillForm()), new Airwaybill("airborne", DB));
        // Without number generation, generateAirbill leaves the number empty, so it is set by hand
        // before saving.
        bill.setAirBillNumber("300000001");

        assertTrue(IBCSetter.saveData(bill));
        assertEquals("LEE PRINTS", await("select shpr_name from holding_tank where ibc_bill_num = ?", "300000001"));
        // The base form's state, origin and destination are stored as the codes NY, USA and LHR,
        // con_state holds the recipient's postal code EC4Y 1AA, and the weight and value are
        // written with two decimals.
        assertEquals("NY/USA/LHR/EC4Y 1AA/75/USER/2.00/150.00", query("select shpr_state || '/' || origin || '/' || final_dest"
            + " || '/' || con_state || '/' || data_source || '/' || source_file || '/' || weight || '/' || value"
            + " from holding_tank where ibc_bill_num = ?", "300000001"));
    }

    @Test
    void saveSkipsADuplicateRoutesGroundToUsgAndStoresTheNotice() throws Exception {
        IBCShipment shipment = shipment("300000002");
        shipment.getAirwaybill().setServiceOption("GD");
        shipment.getAirwaybill().getRecipient().setZip(" ");
        // The three flags fill do_gateway, do_manifest and do_disp_code in that order; do_pod is
        // not passed and stays false.
        shipment.setSaveEmailNotice("ops@lee.example", true, false, true);
        shipment.saveData();
        // A second shipment with the same bill number saves without adding a row.
        shipment("300000002").saveData();

        assertEquals("1", query("select count(*) from holding_tank where ibc_bill_num = ?", "300000002"));
        // Ground service GD routes to USG, and with a blank zip con_state falls back to the state
        // NY.
        assertEquals("USA/USG/NY", query("select origin || '/' || final_dest || '/' || con_state from holding_tank"
            + " where ibc_bill_num = ?", "300000002"));
        // getCalculatedRowID is the row id of the holding-tank row, and the email notice row is
        // keyed by it.
        assertEquals(query("select _rowid_ from holding_tank where ibc_bill_num = ?", "300000002"), shipment.getCalculatedRowID());
        assertEquals("1", query("select count(*) from holding_tank_email where holding_tank_rowid = ? and email = ?"
            + " and do_gateway and not do_manifest and do_disp_code and not do_pod", shipment.getCalculatedRowID(), "ops@lee.example"));
        // Five flags are refused, where three were accepted above.
        assertThrows(Exception.class, () -> shipment.setSaveEmailNotice("ops@lee.example", true, true, true, true, true));
    }

    @Test
    void valuesAreStoredConvertedFromTheBillsLocaleAndRate() throws Exception {
        IBCShipment shipment = shipment("300000003");
        // 1.234,50 read with German separators is 1234.50, and a rate of 2 gives 2469.0.
        assertEquals("2469.0", shipment.updateValue("1.234,50", 2, Locale.GERMANY));
        // The letter in 12a,50 does not make the value fail.
        assertEquals("1250.0", shipment.updateValue("12a,50", 1, Locale.US));
        // A negative value is stored as 0.0, while an empty one stays empty rather than becoming
        // 0.
        assertEquals("0.0", shipment.updateValue("-1", 2, Locale.US));
        assertEquals("", shipment.updateValue("", 2, Locale.US));

        // With a rate of 0.5, the declared 1234.50 is stored as 617.25 and the insurance of 500 as
        // 250.00, so both values are converted.
        germanBill(shipment).saveData();
        assertEquals("617.25/250.00", query("select value || '/' || insurance_amount from holding_tank where ibc_bill_num = ?", "300000003"));
        IBCShipment gateway = germanBill(shipment("300000010"));
        // The gateway path stores the same converted 250.00 in profiles_d.
        gateway.gatewayData("clerk", 7, "EWR");
        assertEquals("250.00", query("select insurance_amount from profiles_d where profile_key = ?", gateway.serial_key));
    }

    /**
     * Sets a German locale and a 0.5 conversion rate so that stored values can be traced back
     * through the conversion.
     */
    private static IBCShipment germanBill(IBCShipment shipment) {
        shipment.getAirwaybill().setLocale(Locale.GERMANY);
        shipment.getAirwaybill().setConversionRate(0.5);
        shipment.getAirwaybill().setDeclaredValue("1.234,50");
        shipment.getAirwaybill().setInsurance(500);
        return shipment;
    }

    @Test
    void gatewayStoresTheProfileAndItsChildrenUnderItsSerial() throws Exception {
        IBCShipment shipment = shipment("300000004");
        shipment.setComments("Fragile::" + "x".repeat(45));
        // The lower-case ord is stored as ORD, and the two points fill tp2_name and tp2_man_dest.
        shipment.setSecondaryTransitPoints("ord", "LAX");
        // The EWR argument becomes tp1_man_dest, while tp1_name comes out as JFK for clerk.
        shipment.gatewayData("clerk", 7, "EWR");

        // serial_key is the profile key that all the child tables below are queried by.
        String key = String.valueOf(shipment.serial_key);
        assertEquals(key, query("select profile_key from profiles where ibc_bill_num = ?", "300000004"));
        assertEquals("JFK/EWR/USA/USA/ORD/LAX/TOM GRAY/NY, 12207/2/2", query("select tp1_name || '/' || tp1_man_dest || '/'"
            + " || origin || '/' || final_dest || '/' || tp2_name || '/' || tp2_man_dest || '/' || consignee1 || '/' || con_state"
            + " || '/' || num_pieces || '/' || num_unbagged from profiles where profile_key = ?", key));
        assertEquals("ST", query("select service from profiles_d where profile_key = ?", key));
        // The trueship address is split into two upper-case lines.
        assertEquals("1200 AVENUE OF THE/AMERICAS SUITE 5", query("select address1 || '/' || address2 from trueship where profile_key = ?", key));
        assertEquals("3/" + "X".repeat(5), query("select line_no || '/' || comment_text from comment_d where serial_key = ? and line_no = 3", key));
        assertEquals("A/clerk", query("select change_type || '/' || user_name from history_d where serial_key = ?", key));
        // profiles_x holds one row per px_code; codes M and t pivot to the consignee email and
        // TX-1.
        assertEquals("tom@gray.example/TX-1", query("select max(case when px_code = 'M' then px_val end) || '/'"
            + " || max(case when px_code = 't' then px_val end) from profiles_x where profile_key = ?", key));
    }

    @Test
    void connectionsFetchedForASaveOrAGatewayGoBackToThePool() throws Exception {
        // Saving the same shipment twice checks that the connection returns to the pool after each
        // save.
        IBCShipment twice = shipment("300000011");
        twice.saveData();
        Object idle = idleConnection();
        twice.saveData();
        assertSame(idle, idleConnection());

        IBCShipment failed = shipment("300000012");
        // A transaction code of x fails the save with NumberFormatException, yet the connection
        // still returns to the pool.
        failed.setTransactionCode("x");
        assertThrows(NumberFormatException.class, failed::saveData);
        assertSame(idle, idleConnection());

        shipment("300000013").gatewayData("clerk", 7, "EWR");
        assertSame(idle, idleConnection());
        // The step-by-step path needs prepareGateway first, then the hub and both codes, before
        // performGatewayWithHistory.
        IBCShipment direct = shipment("300000014");
        direct.prepareGateway("clerk", 7);
        direct.setRouteHub("EWR");
        direct.setOriginCode("USA");
        direct.setDestinationCode("USA");
        direct.performGatewayWithHistory();
        assertSame(idle, idleConnection());
        assertEquals("2", query("select count(*) from profiles where ibc_bill_num in (?, ?)", "300000013", "300000014"));
    }

    @Test
    void gatewayRefusesIncompleteRequests() throws Exception {
        IBCShipment shipment = shipment("300000005");
        // Without prepareGateway, performGatewayWithHistory fails because no user name is set.
        assertTrue(assertThrows(Exception.class, shipment::performGatewayWithHistory).getMessage().startsWith("Please set username"));
        // A transit point must be three letters, and a single point on its own is refused.
        assertTrue(assertThrows(Exception.class, () -> shipment.setSecondaryTransitPoints("OR")).getMessage().startsWith("Invalid transit point"));
        assertTrue(assertThrows(Exception.class, () -> shipment.setSecondaryTransitPoints("ORD")).getMessage().startsWith("Secondary TPs"));

        IBCShipment nobody = shipment("300000006");
        // A user without a station, zero pieces and an unknown country each fail before a profile
        // is written, as the count of 0 below confirms.
        assertTrue(assertThrows(Exception.class, () -> nobody.gatewayData("nobody", 7, "EWR")).getMessage().contains("does not have an assigned station"));
        IBCShipment empty = shipment("300000007");
        empty.getAirwaybill().setPieces(0);
        assertTrue(assertThrows(Exception.class, () -> empty.gatewayData("clerk", 7, "EWR")).getMessage().contains("at least one piece"));
        IBCShipment lost = shipment("300000008");
        lost.getAirwaybill().getRecipient().setCountry("Atlantis");
        assertTrue(assertThrows(Exception.class, () -> lost.gatewayData("clerk", 7, "EWR")).getMessage().startsWith("Destination code could not be determined"));
        assertEquals("0", query("select count(*) from profiles where ibc_bill_num in (?, ?, ?)", "300000006", "300000007", "300000008"));

        // Once a route hub is set, the unknown country no longer fails and the hub becomes the
        // final destination.
        IBCShipment hub = shipment("300000009");
        hub.getAirwaybill().getRecipient().setCountry("Atlantis");
        hub.setRouteHub("EWR");
        hub.gatewayData("clerk", 7, "EWR");
        assertEquals("EWR", query("select final_dest from profiles where ibc_bill_num = ?", "300000009"));
    }
}
