package com.privorix.development.utilities.lists.impl;

import com.privorix.courier.Customer;

import java.util.Vector;

/**
 * A list of customers, such as the shippers or consignees read from cookies.
 */
public class IBCCustomerList {
    private Vector<Customer> objectSet = new Vector<Customer>();

    public Vector<Customer> getObjectSet() {
        return objectSet;
    }
}
