package com.privorix.courier.delivery.entity;

import com.privorix.courier.Customer;
import com.privorix.development.utilities.text.TextUtilities;

/**
 * The shipper: a customer with an account and reference numbers. "0" stands for no reference.
 */
public class IBCCustomer extends Customer {
    private String shipperAccountNumber;
    private String shipperReferenceNumber = "0";
    private String secondShipperReferenceNumber = "0";

    public String getShipperAccountNumber() { return shipperAccountNumber; }
    public void setShipperAccountNumber(String shipperAccountNumber) { this.shipperAccountNumber = shipperAccountNumber; }

    public String getShipperReferenceNumber() { return shipperReferenceNumber; }
    public void setShipperReferenceNumber(String shipperReferenceNumber) { this.shipperReferenceNumber = shipperReferenceNumber; }

    public String getSecondShipperReferenceNumber() { return secondShipperReferenceNumber; }
    public void setSecondShipperReferenceNumber(String secondShipperReferenceNumber) { this.secondShipperReferenceNumber = secondShipperReferenceNumber; }

    /**
     * The name stored for the shipper: the company, or the person when there is no company.
     */
    public String getShipperDBStoreNameInfo() {
        String company = getCompanyName();
        return (company == null || company.trim().isEmpty()) ? getName() : company;
    }

    /**
     * The shipper's part of a USPS delivery confirmation request.
     */
    @Override
    public String toUSPSXML() {
        return toUSPSXML("From");
    }

    /**
     * A shipper's block starts with the account number.
     */
    @Override
    public void loadCSVString(String data, boolean consignee, boolean shipper) {
        super.loadCSVString(data, consignee, shipper);
        if (shipper)
            setShipperAccountNumber(TextUtilities.breakCSVString(data).get(0));
    }
}
