/*
 * A country with id, name and code, each set and read through plain accessors.
 */
package com.zennerix.model;

public class Country {

    private String CountryId;
    private String Name;
    private String Code;

    public String getCountryId() {
        return CountryId;
    }

    public void setCountryId(String countryId) {
        CountryId = countryId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    /**
     * Returns only the name, so printing a Country yields its name, or null when none was set.
     */
    @Override
    public String toString() {
        return Name;
    }
}
