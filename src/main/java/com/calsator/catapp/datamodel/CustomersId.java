/*
 * Gson wrapper that reads the "personas" array into a list of CustomerId; the getter returns null
 * if the response lacks that key.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomersId {
    @SerializedName("personas")
    private List<CustomerId> customerIdList;

    public CustomersId() {
    }

    public List<CustomerId> getCustomerIdList() {
        return customerIdList;
    }

    public void setCustomerIdList(List<CustomerId> customerIdList) {
        this.customerIdList = customerIdList;
    }
}
