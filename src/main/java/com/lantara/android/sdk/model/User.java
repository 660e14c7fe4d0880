/*
 * Gson-mapped user: an id under "_id", first and last names, email, the phone in raw, formatted
 * and country-code forms, a photo and a Firebase token. The id, names, email and raw phone have
 * setters, so a User can be built or edited on the client. The formatted phone, country code,
 * photo and token come only from parsing.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String email;
    @Expose
    private String phone;
    @Expose
    private String phoneFormatted;
    @Expose
    private String phoneCountryCode;
    @Expose
    private String photo;
    @Expose
    private String firebaseToken;

    public String getId() {
        return Id;
    }
    /**
     * Sets the field that serialises as "_id".
     */
    public void setId(String id) {
        Id = id;
    }

    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }
    /**
     * Sets only the raw phone; phoneFormatted and phoneCountryCode are not recomputed.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneFormatted() {
        return phoneFormatted;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public String getPhoto() {
        return photo;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }
}
