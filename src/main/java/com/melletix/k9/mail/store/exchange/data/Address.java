package com.melletix.k9.mail.store.exchange.data;

import java.io.Serializable;

/**
 * A contact's postal address (business, home or other). The id is -1 until it has a row in the
 * Address table.
 */
public class Address implements Serializable {

    private long mAddressId = -1;
    private String mStreet;
    private String mCity;
    private String mState;
    private String mPostalCode;
    private String mCountry;

    public long getAddressId() {
        return mAddressId;
    }

    public void setAddressId(long addressId) {
        mAddressId = addressId;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }
}
