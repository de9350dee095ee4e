/*
 * Wraps an email string that matched EMAIL_ADDRESS_PATTERN. parse is the only way to build one, so
 * every instance holds a trimmed, matching string, and toString, equals and hashCode all work on
 * that string.
 */
package com.lorlavel.tplib.data;

import com.lorlavel.tplib.util.Objects;

import java.util.regex.Pattern;

public class EmailAddress {
    public static final int MAX_EMAIL = 110;
    public static final int MIN_EMAIL = 6;
    private static final int MAX_LOCAL_PART = 64;
    private static final int MAX_DOMAIN = 255;

    private static final Pattern EMAIL_ADDRESS_PATTERN =
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private static final String VALID_LOCAL_PART_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-_.";

    
    private final String emailAddress;


    public static boolean isValid(String emailAddress) {
        return parse(emailAddress) != null;
    }
    
    public static EmailAddress parse(String emailAddress) {
        EmailAddress address = null;

        if (emailAddress != null) {
            String s = emailAddress.trim();
            
            if (EMAIL_ADDRESS_PATTERN.matcher(s).matches()) {
                address = new EmailAddress(s);
            }
        }
        
        return address;
    }
    
    
    private EmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String toString() {
        return emailAddress;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(emailAddress);
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if (this == o) {
            result = true;
            
        } else {
            if (o instanceof String) {
                o = parse((String) o);
            }
            
            if (o != null && getClass() == o.getClass()) {
                EmailAddress other = (EmailAddress) o;
                result = Objects.equals(this.emailAddress, other.emailAddress);
            }
        }
        
        return result;
    }
}
