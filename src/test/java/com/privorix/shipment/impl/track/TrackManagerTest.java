/*
 * Saves a shipment and tracks it by airbill number: a saved bill gives its shipper's name, an
 * unknown one gives NF, and a null one throws.
 */
package com.privorix.shipment.impl.track;

import static com.privorix.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TrackManagerTest {

    @Test
    void trackAnswersTheShipperOfASavedBill() throws Exception {
        referenceData();
        shipment("300000030").saveData();
        TrackManager tracker = new TrackManager("300000030");
        tracker.setDatabaseName(DB);
        assertEquals("LEE PRINTS", tracker.track());
        tracker.setAirbillNumber("399999999");
        assertEquals("NF", tracker.track());
        // Read before the null-bill call so that assertSame can show the failure leaves the same
        // idle connection in place.
        Object idle = idleConnection();
        tracker.setAirbillNumber(null);
        assertTrue(assertThrows(Exception.class, tracker::track).getMessage().startsWith("AIRBILL NUMBER NOT SPECIFIED"));
        assertSame(idle, idleConnection());
    }
}
