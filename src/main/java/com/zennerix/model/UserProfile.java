/*
 * Holds a user's profile details: display name, gender code, birthday, location given both as
 * names and as ids, contact details, tag line and photo URL. Each field has a getter, a setter and
 * a with... method that sets the value and returns this, so a profile can be built in one chain,
 * as SimpleUser.toUser does. Fields have no annotations, so their capitalized names are the JSON
 * keys unless the shared Gson applies a naming policy.
 */
package com.zennerix.model;

import com.norrolor.Utils;

public class UserProfile {

    private String Name;
    /**
     * Stored as an int code with no mapping defined here; it defaults to 0 when absent from JSON.
     */
    private int Gender;
    /**
     * Kept as an unparsed string; this class enforces no date format.
     */
    private String Birthday;
    /**
     * City and Country are free-text names, kept separately from the StateId and CountryId
     * identifiers below; nothing here keeps the two forms consistent.
     */
    private String City;
    private String Country;
    private String RegistrationNumber;
    private String ContactName;
    private String ContactEmail;
    private String TagLine;
    private String PhotoUrl;
    /**
     * Location ids are strings, the same type that State.getStateId returns.
     */
    private String StateId;
    private String CountryId;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public UserProfile withName(String value) {
        setName(value);
        return this;
    }

    public int getGender() {
        return Gender;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public UserProfile withGender(int value) {
        setGender(value);
        return this;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public UserProfile withBirthday(String value) {
        setBirthday(value);
        return this;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public UserProfile withCity(String value) {
        setCity(value);
        return this;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public UserProfile withCountry(String value) {
        setCountry(value);
        return this;
    }

    public String getRegistrationNumber() {
        return RegistrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        RegistrationNumber = registrationNumber;
    }

    public UserProfile withRegistrationNumber(String value) {
        setRegistrationNumber(value);
        return this;
    }

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public UserProfile withContactName(String value) {
        setContactName(value);
        return this;
    }

    public String getContactEmail() {
        return ContactEmail;
    }

    public void setContactEmail(String contactEmail) {
        ContactEmail = contactEmail;
    }

    public UserProfile withContactEmail(String value) {
        setContactEmail(value);
        return this;
    }

    public String getTagLine() {
        return TagLine;
    }

    public void setTagLine(String tagLine) {
        TagLine = tagLine;
    }

    public UserProfile withTagLine(String value) {
        setTagLine(value);
        return this;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        PhotoUrl = photoUrl;
    }

    public UserProfile withPhotoUrl(String value) {
        setPhotoUrl(value);
        return this;
    }

    public String getStateId() {
        return StateId;
    }

    public void setStateId(String stateId) {
        StateId = stateId;
    }

    public UserProfile withStateId(String value) {
        setStateId(value);
        return this;
    }

    public String getCountryId() {
        return CountryId;
    }

    public void setCountryId(String countryId) {
        CountryId = countryId;
    }

    public UserProfile withCountryId(String value) {
        setCountryId(value);
        return this;
    }

    @Override
    public String toString() {
        // Returns JSON from the shared Gson, not a display label, unlike State.toString, which
        // returns just the name.
        return Utils.getGson().toJson(this);
    }
}
