/*
 * Gson model of the driver profile, read only through getters. It comes either straight from the
 * profile endpoint or from the "Profile" field of the contact update answer.
 */
package com.caltelin.driverapp.profile.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverProfile {
    /**
     * Each name must match the server's JSON key exactly, including case. A key that is missing or
     * renamed leaves its field null and does not fail parsing.
     */
    @SerializedName("Firstname")
    @Expose
    private String firstname;
    @SerializedName("Surname")
    @Expose
    private String surname;
    @SerializedName("Address1")
    @Expose
    private String address1;
    @SerializedName("Address2")
    @Expose
    private String address2;
    @SerializedName("TownCity")
    @Expose
    private String townCity;
    @SerializedName("Postcode")
    @Expose
    private String postcode;
    @SerializedName("Country")
    @Expose
    private String country;
    @SerializedName("Mobile")
    @Expose
    private String mobile;
    @SerializedName("Email")
    @Expose
    private String email;
    @SerializedName("ImageUrl")
    @Expose
    private String imageUrl;

    /**
     * Every getter returns null for any key that was absent from the JSON, so callers need to
     * check before using a value.
     */
    public String getFirstname() {
        return firstname;
    }

    public String getSurname() {
        return surname;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getTownCity() {
        return townCity;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCountry() {
        return country;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
