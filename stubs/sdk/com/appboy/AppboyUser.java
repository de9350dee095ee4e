// Stand-in for the marketing SDK's user profile: keeps every value set on it by name (the custom attributes under their own keys), for a test to read back.
package com.appboy;

import com.appboy.enums.Gender;
import com.appboy.enums.Month;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the marketing SDK's user profile: keeps every value set on it by name (the custom
 * attributes under their own keys), for a test to read back.
 */
public class AppboyUser {
    private final String userId;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    /** Null for the anonymous user. */
    public String getUserId() {
        return userId;
    }

    public synchronized Map<String, Object> getAttributes() {
        return new LinkedHashMap<String, Object>(attributes);
    }

    public void setFirstName(String firstName) {
        put("firstName", firstName);
    }

    public void setLastName(String lastName) {
        put("lastName", lastName);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setGender(Gender gender) {
        put("gender", gender);
    }

    /** Kept as "year-month-day", the month as a number. */
    public void setDateOfBirth(int year, Month month, int day) {
        put("dateOfBirth", year + "-" + (month.ordinal() + 1) + "-" + day);
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public void setHomeCity(String homeCity) {
        put("homeCity", homeCity);
    }

    public void setPhoneNumber(String phoneNumber) {
        put("phoneNumber", phoneNumber);
    }

    public void setCustomUserAttribute(String key, String value) {
        put(key, value);
    }

    public void setCustomUserAttribute(String key, int value) {
        put(key, value);
    }

    public void setCustomUserAttribute(String key, float value) {
        put(key, value);
    }

    public void setCustomUserAttribute(String key, boolean value) {
        put(key, value);
    }

    private synchronized void put(String key, Object value) {
        attributes.put(key, value);
    }
}
