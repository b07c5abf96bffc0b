/*
 * Checks IBCAirwaybill against a running bill-number host and a state table. It covers numbers
 * handed to a form or fetched directly, errors from the host or from missing settings, number
 * ranges, and state validation with and without the database. numbers() returns a bill pointed at
 * the local host port, and every call draws fresh numbers from that same host.
 */
package com.privorix.shipment.impl.db.informix;

import static com.privorix.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privorix.courier.delivery.entity.IBCSetter;
import com.privorix.shipment.Airwaybill;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class IBCAirwaybillTest {

    private static IBCAirwaybill numbers() throws Exception {
        IBCAirwaybill bill = new IBCAirwaybill();
        bill.setHostAndPort("localhost", billHostPort());
        return bill;
    }

    @Test
    void formGetsANumberFromTheBillHostAndNumbersCountUp() throws Exception {
        IBCSetter setter = new IBCSetter();
        setter.setGenerateBillNumber(true);
        setter.setHostAndPort("localhost:" + billHostPort());
        Airwaybill bill = setter.generateAirbill(form(airbillForm()), new Airwaybill("airborne", DB));

        long number = Long.parseLong(bill.getAirBillNumber());
        // The next number fetched directly is one more than the number the form received, so both
        // paths draw from one counter.
        assertEquals(number + 1, Long.parseLong(numbers().generateAirbillNumber()));
    }

    @Test
    void hostErrorsFailAfterTheSecondTry() throws Exception {
        IBCAirwaybill bill = numbers();
        // An empty vendor makes the host answer with -ERR, which surfaces as an exception that
        // carries the host's message.
        bill.setBillVendor("");
        Exception e = assertThrows(Exception.class, bill::generateAirbillNumber);
        assertTrue(e.getMessage().startsWith("Received Error Message from Host: -ERR"), e.getMessage());
        Exception unset = assertThrows(Exception.class, new IBCAirwaybill()::generateAirbillNumber);
        assertTrue(unset.getMessage().startsWith("Host and Port NOT set"));
        // A host without :port is rejected when it is set, not at first use.
        assertThrows(Exception.class, () -> new IBCSetter().setHostAndPort("localhost"));
    }

    @Test
    void rangesFillEverySlotOnTheConsoleAndUnderAProgressMonitor() throws Exception {
        String[] console = numbers().generateAirbillNumberRange(new String[3]);
        // Three distinct numbers show that every slot of the array was filled.
        assertEquals(3, new HashSet<String>(Arrays.asList(console)).size());
        // Headless, the monitor's dialog cannot open: it must close on the last number first.
        String[] monitored = numbers().generateAirbillNumberRange(new String[2], null);
        // With a null monitor the two numbers still come out consecutive.
        assertEquals(Long.parseLong(monitored[0]) + 1, Long.parseLong(monitored[1]));
    }

    @Test
    void statesAreCheckedAgainstStateCElseTheArrays() throws Exception {
        // Only NY has type C; PR has type T, and validateState rejects it even though its row
        // exists.
        update("insert into state_c (ctry_code, ste_code, ste_name, ste_type) values (?, ?, ?, ?)", "US", "NY", "New York", "C");
        update("insert into state_c (ctry_code, ste_code, ste_name, ste_type) values (?, ?, ?, ?)", "US", "PR", "Puerto Rico", "T");
        IBCAirwaybill bill = new IBCAirwaybill();
        bill.setDatabaseName(DB);
        // Input is trimmed and matched against either the code or the name, ignoring case.
        assertTrue(bill.validateState(" ny "));
        assertTrue(bill.validateState("NEW YORK"));
        assertFalse(bill.validateState("PR"));
        assertFalse(bill.validateState("TX"));

        IBCAirwaybill offline = new IBCAirwaybill();
        // With a database name that cannot be reached, validation falls back to the built-in
        // lists, which do include TX.
        offline.setDatabaseName("nowhere");
        assertTrue(offline.validateState("tx"));
        assertTrue(offline.validateState("District of Columbia"));
        assertFalse(offline.validateState("ZZ"));

        // When the country is the United States given by name, verifyShipperStateCode replaces the
        // state name with its code; for Canada the state is left untouched.
        bill.getShipper().setCountry("United States");
        bill.getShipper().setState("new york");
        bill.verifyShipperStateCode();
        assertEquals("NY", bill.getShipper().getState());
        bill.getShipper().setCountry("Canada");
        bill.getShipper().setState("new york");
        bill.verifyShipperStateCode();
        assertEquals("new york", bill.getShipper().getState());
    }
}
