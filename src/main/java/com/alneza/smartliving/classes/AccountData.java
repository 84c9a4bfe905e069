/*
 * Holds a signed-in account's identity, profile and contact fields as plain public strings.
 */
package com.alneza.smartliving.classes;

public class AccountData {
    public String id;
    public String email;
    public String name;
    public String photoUrl;
    public String photoResId;
    public String countryCode;
    public String mobileNumber;
    public String signToken;

    public AccountData() {

    }

    public AccountData(String id, String email, String name) {
        this.id = id;
        this.email = email;
        this.name = name;
    }

    /**
     * Lists id, email, name, country code, mobile number and sign token one per line after the
     * label; the photo fields are left out and unset fields print as null.
     */
    @Override
    public String toString() {
        String value = "AccountData";

        value += "\n" + this.id;
        value += "\n" + this.email;
        value += "\n" + this.name;
        value += "\n" + this.countryCode;
        value += "\n" + this.mobileNumber;
        value += "\n" + this.signToken;

        return value;
    }
}
