package com.privorix.courier;

import com.privorix.development.utilities.text.TextUtilities;

import java.util.Vector;

/**
 * A party to a shipment: its name, company, phone and address. The recipient of an airbill is one,
 * and the shipper extends it.
 */
public class Customer {
    private String name;
    private String companyName;
    private String phone;
    private String address;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String countryCode;
    private String email;
    private String taxID;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = address2; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    /**
     * The code that was set, else the country as entered.
     */
    public String getCountryCode() {
        return (countryCode == null) ? country : countryCode;
    }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    /**
     * The country as entered.
     */
    public String getDisplayCountry() { return country; }

    public String getEmail() { return email; }

    public String getTaxID() { return taxID; }

    /**
     * True for a country that reads as the United States ("US", "USA", or one that contains
     * "U.S." or "UNITED STATES"); false for null.
     */
    public static boolean routingToUS(String country) {
        if (country == null)
            return false;
        String c = country.toUpperCase().trim();
        return c.equals("US") || c.equals("USA") || c.contains("U.S.") || c.contains("UNITED STATES");
    }

    public boolean routingToUS() {
        return routingToUS(getCountry());
    }

    /**
     * An address longer than 25 characters with no second line is split at the last space within
     * its first 25 characters; the rest becomes the second line.
     */
    public void setAddresses() {
        if (address != null && address.length() > 25 && (address2 == null || address2.trim().isEmpty())) {
            String whole = address;
            address = breakAddress(whole, true);
            address2 = breakAddress(whole, false);
        }
    }

    private String breakAddress(String address, boolean beforeLastSpace)
    {
        int breakpoint = address.substring(0,25).lastIndexOf(" ");
        if (beforeLastSpace) {
            return address.substring(0,breakpoint);
        }
        return address.substring(breakpoint+1);
    }

    /**
     * Address, second line, city, state, zip and country on one line, blank parts left out.
     */
    public String getConsolidatedAddress() {
        StringBuilder line = new StringBuilder();
        for (String part : new String[] { address, address2, city, state, zip, country }) {
            if (part != null && !part.trim().isEmpty())
                line.append((line.length() > 0) ? ", " : "").append(part.trim());
        }
        return line.toString();
    }

    /**
     * Name, company, address, second line, city, state, zip, country and phone, each enclosed in
     * quotes; a consignee adds email and tax id.
     */
    public String toCSVString(boolean consignee, boolean shipper) {
        StringBuilder buff = new StringBuilder();
        String[] fields = { name, companyName, address, address2, city, state, zip, country, phone };
        for (String field : fields)
            buff.append((buff.length() > 0) ? "," : "").append(TextUtilities.encloseCSVString(field));
        if (consignee)
            buff.append(",").append(TextUtilities.encloseCSVString(email))
                .append(",").append(TextUtilities.encloseCSVString(taxID));
        return buff.toString();
    }

    /**
     * 0 gives the shipper's layout, 1 the consignee's.
     */
    public String toCSVString(int type) {
        return toCSVString(type == 1, type == 0);
    }

    /**
     * Reads the layout toCSVString writes. A shipper's block starts with the account number and
     * two blank fields.
     */
    public void loadCSVString(String data, boolean consignee, boolean shipper) {
        Vector<String> items = TextUtilities.breakCSVString(data);
        int i = shipper ? 3 : 0;
        setName(TextUtilities.releaseQuotes(items.get(i++)));
        setCompanyName(TextUtilities.releaseQuotes(items.get(i++)));
        setAddress(TextUtilities.releaseQuotes(items.get(i++)));
        setAddress2(TextUtilities.releaseQuotes(items.get(i++)));
        setCity(TextUtilities.releaseQuotes(items.get(i++)));
        setState(TextUtilities.releaseQuotes(items.get(i++)));
        setZip(TextUtilities.releaseQuotes(items.get(i++)));
        setCountry(TextUtilities.releaseQuotes(items.get(i++)));
        setPhone(TextUtilities.releaseQuotes(items.get(i++)));
        if (consignee) {
            email = TextUtilities.releaseQuotes(items.get(i++));
            taxID = TextUtilities.releaseQuotes(items.get(i));
        }
    }

    /**
     * The recipient's part of a USPS delivery confirmation request.
     */
    public String toUSPSXML() {
        return toUSPSXML("To");
    }

    /**
     * USPS puts the suite or apartment in Address1 and the street in Address2, and splits a
     * ZIP+4 into Zip5 and Zip4.
     */
    protected String toUSPSXML(String prefix) {
        String zip5 = (zip == null) ? "" : zip.trim();
        String zip4 = "";
        int dash = zip5.indexOf('-');
        if (dash >= 0) {
            zip4 = zip5.substring(dash + 1);
            zip5 = zip5.substring(0, dash);
        }
        return uspsElement(prefix + "Name", name) + uspsElement(prefix + "Firm", companyName)
            + uspsElement(prefix + "Address1", address2) + uspsElement(prefix + "Address2", address)
            + uspsElement(prefix + "City", city) + uspsElement(prefix + "State", state)
            + uspsElement(prefix + "Zip5", zip5) + uspsElement(prefix + "Zip4", zip4);
    }

    private static String uspsElement(String tag, String value) {
        String text = (value == null) ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}
