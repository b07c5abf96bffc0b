/*
 * Checks how Airwaybill and IBCPackage write and parse a CSV line, an XML element, a USPS
 * delivery-confirmation fragment and package dimension strings. The bill helper builds one fully
 * populated bill with commas and quotes in its text fields. That bill is written out and loaded
 * into an empty Airwaybill, and the result is compared field by field or by writing it again. The
 * error cases corrupt one field of otherwise valid output and match only the start of the thrown
 * message, so a change to a message's wording breaks them.
 */
package com.privorix.shipment;

import static org.junit.jupiter.api.Assertions.*;

import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.development.utilities.text.TextUtilities;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class AirwaybillTest {

    /**
     * The company name and description contain commas and double quotes to exercise CSV quoting;
     * the ZIP+4 zip, the second recipient line and the third-party payment are split or checked
     * later.
     */
    private static Airwaybill bill() throws Exception {
        Airwaybill bill = new Airwaybill("airborne", "airbill");
        IBCCustomer shipper = new IBCCustomer();
        shipper.setShipperAccountNumber("40125");
        shipper.setName("Ann Lee");
        shipper.setCompanyName("Lee, \"The\" Printers");
        shipper.setAddress("10 Hudson St");
        shipper.setCity("New York");
        shipper.setState("NY");
        shipper.setZip("10013-2210");
        shipper.setCountry("US");
        shipper.setPhone("212-555-0100");
        Customer recipient = new Customer();
        recipient.setName("Tom Gray");
        recipient.setAddress("5 Fleet St");
        recipient.setAddress2("Floor 2");
        recipient.setCity("London");
        recipient.setZip("EC4Y 1AA");
        recipient.setCountry("GB");
        bill.setShipper(shipper);
        bill.setRecipient(recipient);
        bill.setAirBillNumber("100000042");
        bill.setOrigin("US");
        bill.setDestination("GB");
        bill.setPieces(2);
        bill.setWeight("3");
        // A weight of 3 with the pounds flag is 3 × 16 = 48 ounces in the USPS form.
        bill.setWeightSymbol(Airwaybill.POUNDS_FLAG);
        bill.setDefinition("DOC");
        // toCSVString writes 1234.50 as 1234, and that is the value that loads back.
        bill.setDeclaredValue("1234.50");
        bill.setInsurance(100);
        bill.setDescription("Proofs, \"final\"");
        bill.setPaymentOption("T");
        bill.setThirdPartyAccount("77001");
        bill.setPackaging("P");
        bill.setServiceOption("ST");
        bill.setOtherSpecialService("Saturday");
        IBCPackage pack = new IBCPackage();
        // Whole numbers with CENTIMETER print as 10 x 8 x 4 cm.
        pack.setDimensions(10, 8, 4);
        pack.setMeasure(IBCPackage.CENTIMETER);
        bill.addPackage(pack);
        return bill;
    }

    @Test
    void csvLineLoadsBackIntoABill() throws Exception {
        Airwaybill bill = bill();
        // Both reference numbers are set only here, to check the fields near the end of the line.
        bill.getShipper().setShipperReferenceNumber("PO-7");
        bill.getShipper().setSecondShipperReferenceNumber("DEPT 9");
        String line = bill.toCSVString();
        Airwaybill loaded = new Airwaybill();
        loaded.loadCSVString(line, true);

        assertEquals("100000042", loaded.getAirBillNumber());
        assertEquals("GB", loaded.getDestination());
        assertEquals("1234", loaded.getDeclaredValue());
        assertEquals(100d, loaded.getInsurance());
        assertEquals("Proofs, \"final\"", loaded.getDescription());
        assertEquals("40125", loaded.getShipper().getShipperAccountNumber());
        assertEquals("Lee, \"The\" Printers", loaded.getShipper().getCompanyName());
        assertEquals("10013-2210", loaded.getShipper().getZip());
        assertEquals("Floor 2", loaded.getRecipient().getAddress2());
        assertEquals("PO-7", loaded.getShipper().getShipperReferenceNumber());
        assertEquals("DEPT 9", loaded.getShipper().getSecondShipperReferenceNumber());
        // Writing the loaded bill again must give an identical line, so every field that is
        // written must also be read back without loss.
        assertEquals(line, loaded.toCSVString());
    }

    @Test
    void csvRecordLayoutsAndErrors() throws Exception {
        Airwaybill bill = bill();
        // Record type 9 writes one field more than type 5; the type is written as the first field,
        // as the leading 5, shows.
        int fields = TextUtilities.breakCSVString(bill.toCSVString(5)).size();
        assertEquals(fields + 1, TextUtilities.breakCSVString(bill.toCSVString(9)).size());
        // After the bill number come the quoted origin and destination, then the values set above:
        // pieces 2, weight 3, packaging P, contents DOC, value 1234 and insurance 100.0.
        assertTrue(bill.toCSVString(5).startsWith("5,,100000042,,,,\"US\",\"GB\",,,,2,3,P,DOC,1234,100.0,"));
        // The recipient fields close the line, each one quoted (empty ones as ""), and the line
        // ends with a trailing comma.
        assertTrue(bill.toCSVString(5).endsWith("\"Tom Gray\",\"\",\"5 Fleet St\",\"Floor 2\",\"London\",\"\",\"EC4Y 1AA\",\"GB\",\"\",\"\",\"\","));

        // Breaking the pieces field surfaces as a raw NumberFormatException rather than a message
        // of the loader's own.
        String line = bill.toCSVString().replace(",2,3,P,", ",two,3,P,");
        assertThrows(NumberFormatException.class, () -> new Airwaybill().loadCSVString(line, false));
        // A truncated line throws StringIndexOutOfBoundsException instead of a descriptive error.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new Airwaybill().loadCSVString("5,,1,,", false));
        // An insurance of 2600 is rejected while loading, just as the form setter rejects anything
        // over 2500.
        String over = bill.toCSVString().replace(",100.0,", ",2600.0,");
        assertTrue(assertThrows(Exception.class, () -> new Airwaybill().loadCSVString(over, false)).getMessage().startsWith("Insurance value exceeds"));
    }

    @Test
    void xmlLoadsBackIntoABill() throws Exception {
        Element xml = bill().toXML();
        Airwaybill loaded = new Airwaybill();
        loaded.loadXML(xml);

        XMLOutputter out = new XMLOutputter();
        // Writing the loaded bill must reproduce the same XML text, so loadXML reads back every
        // element that toXML writes.
        assertEquals(out.outputString(xml), out.outputString(loaded.toXML()));
        assertEquals("10 x 8 x 4 cm.", loaded.getFirstPackage().getDimensions());
        assertEquals("77001", loaded.getThirdPartyAccount());

        // The inch case checks that this measure also survives XML, printing in. instead of the
        // base bill's cm.
        Airwaybill inches = bill();
        inches.getFirstPackage().setDimensions(12, 10, 8);
        inches.getFirstPackage().setMeasure(IBCPackage.INCH);
        loaded = new Airwaybill();
        loaded.loadXML(inches.toXML());
        assertEquals("12 x 10 x 8 in.", loaded.getFirstPackage().getDimensions());
    }

    @Test
    void xmlTakesALowerCaseWeightTypeAndRefusesBadFields() throws Exception {
        Element xml = bill().toXML();
        // A lower-case weight type k is accepted and upper-cased into the K unit.
        xml.getChild("weight").setAttribute("type", "k");
        Airwaybill loaded = new Airwaybill();
        loaded.loadXML(xml);
        assertEquals('K', loaded.getWeightUnit());

        // Each row names a child element, the text put into it, and the start of the message
        // loadXML must throw; a dimension of 12.5 is refused because dimensions must be whole
        // numbers, and an insurance of 2600 is over the limit.
        String[][] faults = {
            { "weight", "", "Weight Field is required" },
            { "pieces", "two", "Pieces input is invalid" },
            { "packaging", "", "Packaging type is required" },
            { "type", "", "Contents type is required" },
            { "service", "", "Service type is required" },
            { "dimensions", "12.5 x 8 x 4", "String not formed correctly" },
            { "insurance", "2600", "Insurance value is invalid." },
        };
        // Each row starts from a fresh valid element, so only one field is wrong at a time.
        for (String[] fault : faults) {
            Element bad = bill().toXML();
            bad.getChild(fault[0]).setText(fault[1]);
            Exception e = assertThrows(Exception.class, () -> new Airwaybill().loadXML(bad), fault[0]);
            assertTrue(e.getMessage().startsWith(fault[2]), e.getMessage());
        }
        Element unit = bill().toXML();
        // oz is not an accepted weight unit, unlike k above.
        unit.getChild("weight").setAttribute("type", "oz");
        assertTrue(assertThrows(Exception.class, () -> new Airwaybill().loadXML(unit)).getMessage().startsWith("Weight Unit type is unknown"));
        Element account = bill().toXML();
        // With third-party payment T, a blank account fails, so whitespace does not count as an
        // account.
        account.getChild("payment").getChild("account").setText(" ");
        assertTrue(assertThrows(Exception.class, () -> new Airwaybill().loadXML(account)).getMessage().startsWith("Bill 3rd Party Selected"));
        Element measure = bill().toXML();
        // Changing only the measure attribute of the centimetre bill's dimensions is refused.
        measure.getChild("dimensions").setAttribute("type", "inch");
        assertTrue(assertThrows(Exception.class, () -> new Airwaybill().loadXML(measure)).getMessage().startsWith("Dimmensions measure"));
    }

    @Test
    void uspsDeliveryConfirmationRequest() throws Exception {
        Airwaybill bill = bill();
        // The zip 10013-2210 is split into Zip5 10013 and Zip4 2210, while EC4Y 1AA goes whole
        // into ToZip5; the first address goes in Address2 and the second in Address1, and an empty
        // FromAddress1 is still written.
        assertEquals("<Option>2</Option><ImageParameters />"
            + "<FromName>Ann Lee</FromName><FromFirm>Lee, \"The\" Printers</FromFirm><FromAddress1></FromAddress1>"
            + "<FromAddress2>10 Hudson St</FromAddress2><FromCity>New York</FromCity><FromState>NY</FromState>"
            + "<FromZip5>10013</FromZip5><FromZip4>2210</FromZip4>"
            + "<ToName>Tom Gray</ToName><ToFirm></ToFirm><ToAddress1>Floor 2</ToAddress1><ToAddress2>5 Fleet St</ToAddress2>"
            + "<ToCity>London</ToCity><ToState></ToState><ToZip5>EC4Y 1AA</ToZip5><ToZip4></ToZip4>"
            + "<WeightInOunces>48.0</WeightInOunces><ServiceType>Priority</ServiceType><ImageType>NONE</ImageType>"
            + "<CustomerRefNo>123456</CustomerRefNo>", bill.toUSPSDeliveryConfirmationForm());
        // One kilogram and 1000 grams both come to about 35.27396 ounces, so only that prefix is
        // checked.
        bill.setWeightSymbol(Airwaybill.KGS_FLAG);
        bill.setWeight("1");
        assertTrue(bill.toUSPSDeliveryConfirmationForm().contains("<WeightInOunces>35.27396"));
        bill.setWeightSymbol(Airwaybill.GRAMS_FLAG);
        bill.setWeight("1000");
        assertTrue(bill.toUSPSDeliveryConfirmationForm().contains("<WeightInOunces>35.27396"));
    }

    @Test
    void packageDimensionsAndDimensionalWeight() throws Exception {
        IBCPackage pack = new IBCPackage();
        // An upper-case X and the word inch are accepted, and the text is normalised to a
        // lower-case x and in.
        pack.setDimensions("20 X 10 x 10 inch");
        assertEquals("20 x 10 x 10 in.", pack.getDimensions());
        // 20 × 10 × 10 = 2000 cubic inches is reported as 15 lbs.
        assertEquals("15 lbs.", pack.getVolumetricWeigth());
        pack.setDimensions("50 x 40 x 30 cm");
        // With cm and domestic shipping off, 50 × 40 × 30 = 60000 cubic centimetres comes out as
        // 10 kgs.
        pack.setDomesticShipping(false);
        assertEquals("10 kgs.", pack.getVolumetricWeigth());

        IBCPackage unselected = new IBCPackage();
        // Without a unit the measure stays unselected, so reading the dimensions or the volumetric
        // weight throws, although setting them did not.
        unselected.setDimensions("5 x 5 x 5");
        assertThrows(Exception.class, unselected::getDimensions);
        assertThrows(Exception.class, unselected::getVolumetricWeigth);
        // ft is not an accepted unit, and a doubled space before cm also breaks the format.
        assertThrows(Exception.class, () -> unselected.setDimensions("5 x 5 x 5 ft"));
        assertThrows(Exception.class, () -> unselected.setDimensions("5 x 5 x 5  cm"));
    }
}
