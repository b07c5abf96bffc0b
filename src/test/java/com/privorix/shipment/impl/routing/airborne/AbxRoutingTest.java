/*
 * Tests AbxRouting built two ways: from a text file of state zip ranges, and from the
 * abx_route_fmt2g and abx_hub tables that are filled once for the whole class. The file-backed
 * instance maps a state and zip to a routing code. The table-backed instance gives route info,
 * regional hub codes and nearest station zips. Every lookup that finds nothing returns NF, except
 * the hub-code lookup, which returns -1.
 */
package com.privorix.shipment.impl.routing.airborne;

import static com.privorix.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbxRoutingTest {

    @BeforeAll
    static void routes() throws Exception {
        // Each route row gives a zip its state, route sort, route hub and a string of regional hub
        // letters; the one abx_hub row maps indicator B to CVG.
        String route = "insert into abx_route_fmt2g (zip, state, route_sort, route_hub, regional_hub_codes) values (?, ?, ?, ?, ?)";
        update(route, "10001", "NY", "3354", "EWR", "AB");
        update(route, "90045", "CA", "4410", "LAX", "BC");
        update(route, "33126", "FL", "2201", "MIA", "D");
        update(route, "60601", "IL", "5120", "ORD", "E");
        update(route, "02108", "MA", "1100", "BOS", "A");
        update("insert into abx_hub (hub_indicator, hub_code) values (?, ?)", "B", "CVG");
    }

    /**
     * Builds the table-backed instance, which reads its rows from the DB database; the file-backed
     * one at the first test takes a File instead.
     */
    private static AbxRouting routing() {
        AbxRouting routing = new AbxRouting();
        routing.setDatabaseName(DB);
        return routing;
    }

    @Test
    void routingFileGivesTheCodeOfTheStatesZipRange(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("routes.txt");
        // From the results below: 10299-1234 falls in the range of the second line and 103001234
        // in the third, so only the first five digits count and the upper bound 10299 is
        // inclusive.
        Files.write(file, List.of("NJ0700008999NJR001", "NY1000010299NYC001", "NY1030014999NYS002"));
        AbxRouting routing = new AbxRouting(file.toFile());
        assertEquals("NYC001", routing.getRoutingCodeFor("NY", "10299-1234"));
        assertEquals("NYS002", routing.getRoutingCodeFor("NY", "103001234"));
        // 07500 lies inside the NJ range but is asked for under NY, so the state must match as
        // well as the zip.
        assertEquals("NF", routing.getRoutingCodeFor("NY", "07500"));
        assertEquals("NF", routing.getRoutingCodeFor("CT", "06000"));
        assertEquals("NJR001", routing.getRoutingCodeFor("NJ", "07000"));
    }

    @Test
    void routeTableGivesRoutingHubsAndNearestStations() throws Exception {
        AbxRouting routing = routing();
        // The +4 suffix is dropped, and the answer is route_sort followed by route_hub, here 3354
        // and EWR.
        assertEquals("3354EWR", routing.getRoutingInfoFor("10001-2222"));
        assertEquals("NF", routing.getRoutingInfoFor("99999"));
        assertEquals("4410LAX", routing.getRoutingInfoFor("90045", "CA"));
        assertEquals("NF", routing.getRoutingInfoFor("90045", "NY"));

        // 10001 (AB) and 90045 (BC) share B, which abx_hub maps to CVG. 33126 and 60601 share no
        // letter with their partner and give the destination's state. 99999 has no row. 02108's
        // only letter is A, which has no abx_hub row. Those last two cases give -1.
        assertEquals("T/CVG", routing.calculateRegionalHubCode("10001", "90045"));
        assertEquals("FL", routing.calculateRegionalHubCode("10001", "33126"));
        assertEquals("-1", routing.calculateRegionalHubCode("33126", "99999"));
        assertEquals("IL", routing.calculateRegionalHubCode("90045", "60601-0001"));
        assertEquals("-1", routing.calculateRegionalHubCode("10001", "02108"));

        // 11435 is in none of the route rows; 90045 and 33126 give themselves back.
        assertEquals("11435", routing.getNearestStationZipCode("10001"));
        assertEquals("90045", routing.getNearestStationZipCode("90045"));
        assertEquals("33126", routing.getNearestStationZipCode("33126"));
        assertEquals("NF", routing.getNearestStationZipCode("60601"));
    }
}
