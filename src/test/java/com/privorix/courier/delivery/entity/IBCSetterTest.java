/*
 * Checks IBCSetter, which turns an airbill form into an Airwaybill and keeps shipper and consignee
 * address books in cookies. Form maps start from the shared airbillForm helper and are then
 * changed key by key, so each case differs from the base form only in the keys it puts or removes.
 * The cookie cases write a cookie from a customer or a form and read it back through the header
 * parser and the attribute and list readers. The header cases record what IBCSetter passes to a
 * response.
 */
package com.privorix.courier.delivery.entity;

import static com.privorix.StandIns.airbillForm;
import static com.privorix.StandIns.form;
import static org.junit.jupiter.api.Assertions.*;

import com.privorix.courier.Customer;
import com.privorix.shipment.Airwaybill;
import com.privorix.shipment.IBCPackage;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class IBCSetterTest {

    /**
     * Builds a fresh setter and bill on each call, so nothing carries over between generations;
     * setGenerateBillNumber is never called, which leaves the bill number null.
     */
    private static Airwaybill generate(Map<String, String> fields) throws Exception {
        return new IBCSetter().generateAirbill(form(fields), new Airwaybill("airborne", "airbill"));
    }

    @Test
    void generateAirbillFillsTheBillFromTheForm() throws Exception {
        Map<String, String> f = airbillForm();
        // Payment option T carries the third_party_account value onto the bill, and
        // platinum_service Other makes the free text in other_platinum_service the bill's other
        // special service.
        f.put("payment_option", "T");
        f.put("third_party_account", "77001");
        f.put("platinum_service", "Other");
        f.put("other_platinum_service", "Saturday delivery");
        // 2500 is accepted and stored as 2500.0, while 2500.01 is refused in the next case, so the
        // insurance limit includes 2500 itself.
        f.put("insurance_amount", "2500");
        f.put("pickup", "true");
        f.put("length", "10");
        f.put("width", "8");
        f.put("height", "4");
        // The measure word inch is printed as the in. suffix, giving 10 x 8 x 4 in.
        f.put("measure", "inch");
        f.put("pieces", "3");

        Airwaybill bill = generate(f);

        assertEquals("Lee Prints", bill.getShipper().getCompanyName());
        assertEquals("40125", bill.getShipper().getShipperAccountNumber());
        assertEquals("US", bill.getOrigin());
        assertEquals("GB", bill.getDestination());
        assertEquals("Tom Gray", bill.getRecipient().getName());
        assertEquals("150", bill.getDeclaredValue());
        assertEquals("77001", bill.getThirdPartyAccount());
        assertEquals("Saturday delivery", bill.getOtherSpecialService());
        assertTrue(bill.hasInsurance());
        assertEquals(2500d, bill.getInsurance());
        assertTrue(bill.getPickup());
        // The three dimensions make a single package, and pieces stays a separate count of 3; a GB
        // destination marks that package as not domestic.
        assertEquals(1, bill.getPackageCount());
        assertEquals("10 x 8 x 4 in.", bill.getFirstPackage().getDimensions());
        assertFalse(bill.getFirstPackage().getDomesticShipping());
        assertEquals(3, bill.getPieces());
        // No number is asked for unless setGenerateBillNumber(true) has been called.
        assertNull(bill.getAirBillNumber());
    }

    @Test
    void insuranceIsRefusedOverTheLimitOrWhenNotANumber() throws Exception {
        IBCSetter setter = new IBCSetter();
        // One map is reused, and each pass overwrites insurance_amount; a new bill per amount
        // keeps an earlier success from hiding a refusal.
        Map<String, String> f = new HashMap<String, String>();
        for (String amount : new String[] { "2500.01", "a lot" }) {
            Airwaybill bill = new Airwaybill();
            f.put("insurance_amount", amount);
            // insuranceSetter returns false both for an amount over the limit and for text that is
            // not a number, and leaves insurance unset in both cases.
            assertFalse(setter.insuranceSetter(form(f), bill), amount);
            assertFalse(bill.hasInsurance(), amount);
        }
        Airwaybill bill = new Airwaybill();
        // A blank amount is not an error: the setter reports true but sets no insurance.
        f.put("insurance_amount", " ");
        assertTrue(setter.insuranceSetter(form(f), bill));
        assertFalse(bill.hasInsurance());
    }

    @Test
    void dimensionsNeedThreeNumbersAndTakeTheMeasureCode() throws Exception {
        Map<String, String> f = airbillForm();
        f.put("length", "10");
        f.put("width", "8");
        f.put("height", "4");
        // rec_country usa makes the package domestic.
        f.put("rec_country", "usa");
        f.put("measure", "U");
        Airwaybill bill = generate(f);
        assertEquals(IBCPackage.UNSELECTED, bill.getFirstPackage().getMeasure());
        assertTrue(bill.getFirstPackage().getDomesticShipping());
        // Each step builds on the same map, so the later calls still carry usa and the first three
        // dimensions.
        f.put("measure", "cm");
        assertEquals(IBCPackage.CENTIMETER, generate(f).getFirstPackage().getMeasure());
        // One non-numeric dimension drops the package entirely instead of storing partial
        // dimensions.
        f.put("height", "four");
        assertEquals(0, generate(f).getPackageCount());
    }

    @Test
    void piecesThatAreNotANumberEndTheFormBeforeABillNumberIsAsked() throws Exception {
        Map<String, String> f = airbillForm();
        f.put("pieces", "two");
        IBCSetter setter = new IBCSetter();
        // Even with number generation on, a pieces value of two stops generateAirbill before a
        // number is requested, so billDB is never set and the bill has no number.
        setter.setGenerateBillNumber(true);
        Airwaybill bill = setter.generateAirbill(form(f), new Airwaybill());
        assertNull(setter.billDB);
        assertNull(bill.getAirBillNumber());
        // An empty pieces field is not an error and counts as 0.
        f.put("pieces", "");
        assertEquals(0, generate(f).getPieces());
    }

    @Test
    void addressBookCookiesReadBackFromTheHeader() throws Exception {
        IBCSetter setter = new IBCSetter();
        IBCCustomer shipper = new IBCCustomer();
        shipper.setShipperAccountNumber("40125");
        shipper.setName("Ann Lee");
        shipper.setCompanyName("Lee & Sons");
        shipper.setAddress("10 Hudson St");
        shipper.setCity("New York");
        shipper.setState("NY");
        shipper.setZip("10013");
        shipper.setCountry("US");
        shipper.setPhone("212-555-0100");
        Customer consignee = new Customer();
        consignee.setName("Tom Gray");
        consignee.setCity("London");
        consignee.setCountry("GB");
        // Both cookies are scoped to /airbill/ and kept for 7300 days, which is 7300 × 24 × 3600 =
        // 630,720,000 seconds.
        Cookie shipperCookie = IBCSetter.setIBCCookie(shipper);
        Cookie consigneeCookie = IBCSetter.setCustomerCookie(consignee);
        assertEquals("/airbill/", shipperCookie.getPath());
        assertEquals(7300 * 24 * 3600, shipperCookie.getMaxAge());

        // The raw header is parsed as name=value pairs; JSESSIONID is neither a shipper nor a
        // consignee cookie, so only 2 cookies are kept.
        Vector<Cookie> cookies = IBCSetter.getIBCCookies("JSESSIONID=ab12; " + shipperCookie.getName() + "="
            + shipperCookie.getValue() + "; " + consigneeCookie.getName() + "=" + consigneeCookie.getValue());
        assertEquals(2, cookies.size());
        assertTrue(setter.hasShipperCookies(cookies));
        assertTrue(setter.hasConsigneeCookies(cookies));
        assertFalse(setter.hasMultipleShipperCookies(cookies));

        // The company name containing an ampersand survives the round trip through the cookie
        // value.
        IBCCustomer read = IBCSetter.setShipperAttributes(cookies);
        assertEquals("40125", read.getShipperAccountNumber());
        assertEquals("Lee & Sons", read.getCompanyName());
        assertEquals("Ann Lee", read.getName());
        assertEquals("US", read.getCountry());
        // The lists index the cookies that were found, and index 0 is the only shipper and the
        // only consignee here.
        assertEquals("Ann Lee", setter.getIBCCustomerFromList(0, setter.getShipperList(cookies)).getName());
        Customer readConsignee = setter.getCustomerFromList(0, setter.getConsigneeList(cookies));
        assertEquals("Tom Gray", readConsignee.getName());
        assertEquals("London", readConsignee.getCity());
        assertEquals(1, setter.getConsigneeList(cookies).getObjectSet().size());
    }

    @Test
    void shipperCookieFromTheFormReadsBackFieldByField() throws Exception {
        Map<String, String> f = airbillForm();
        // An empty phone and a missing address both read back as empty strings rather than null.
        f.put("shipper_phone", "");
        f.remove("shipper_address");
        Cookie cookie = IBCSetter.setIBCCookie(form(f));

        Vector<Cookie> cookies = new Vector<Cookie>();
        cookies.add(cookie);
        IBCCustomer read = IBCSetter.setShipperAttributes(cookies);
        assertEquals("40125", read.getShipperAccountNumber());
        assertEquals("", read.getPhone());
        assertEquals("Lee Prints", read.getCompanyName());
        assertEquals("Ann Lee", read.getName());
        assertEquals("", read.getAddress());
        assertEquals("New York", read.getCity());
        assertEquals("10013", read.getZip());
        // The country reads back lower case, while generateAirbill gives the same base form an
        // origin of US.
        assertEquals("us", read.getCountry());
    }

    @Test
    void cookieHeadersAreFixedAndRemoved() {
        Vector<Object> sent = new Vector<Object>();
        // A dynamic proxy appends the arguments of every call on the response in call order, so
        // the indexes below depend on how many arguments each call passes.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                sent.addAll(java.util.Arrays.asList(args));
                return null;
            });
        // The colon in the name becomes an underscore, while the percent-encoded value is kept as
        // given; the single Cookie argument lands at index 0.
        IBCSetter.fixCookieHeader(response, "Shipper:1217=abc%25");
        Cookie fixed = (Cookie) sent.get(0);
        assertEquals("Shipper_1217", fixed.getName());
        assertEquals("abc%25", fixed.getValue());
        assertEquals("/airbill/", fixed.getPath());

        // Removal writes a raw Set-Cookie header rather than a Cookie, so the header name and
        // value land at indexes 1 and 2; the value carries an Expires attribute and the /airbill/
        // path.
        IBCSetter.removeCookieFromHeader(response, "Customer_1217=x");
        assertEquals("Set-Cookie", sent.get(1));
        assertTrue(((String) sent.get(2)).startsWith("Customer_1217=x; Expires=Thu, 27-May-2010"));
        assertTrue(((String) sent.get(2)).contains("Path=/airbill/;"));
    }
}
