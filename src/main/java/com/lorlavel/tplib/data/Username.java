/*
 * Normalizes a user name to trimmed upper case and classifies it as guest, generated or internal,
 * with an existence flag the caller can update. parse checks names typed by a user, while
 * parseFromServer accepts names from the server and marks them as existing. Both reject null,
 * empty and letter-less input, which also keeps the constructor's first-character check off an
 * empty string. Equality and hashing use only the normalized name.
 */
package com.lorlavel.tplib.data;

import com.lorlavel.tplib.util.Objects;
import java.util.Locale;

public class Username {
    public static final int MAX_USERNAME = 20;

    public static final int MIN_USERNAME = 4;

    public static final int MIN_USERNAME_INTERNAL = 3;

    private final String username;
    private final boolean isGuest;
    private final boolean isGenerated;
    private final boolean isInternal;
    /**
     * Starts as UNKNOWN, changes only through setExists, and takes no part in equals or hashCode.
     */
    private Exists exists;

    public enum Exists {NO, YES, UNKNOWN}


    public static Username parse(String username) {
        return parse(username, false);
    }

    /**
     * Without allowInternal, null is returned for guests, for names shorter than 4 or longer than
     * 20 characters, and for names holding anything but letters or digits. With it, any name
     * containing a letter is accepted.
     */
    public static Username parse(String username, boolean allowInternal) {
        Username usernameObject = null;

        if (!Objects.isNullOrEmpty(username) && Validator.letterCount(username) != 0) {
            usernameObject = new Username(username);

            String normalized = usernameObject.getUsername();

            if (allowInternal) {
                if (usernameObject.isGuest()) {
                    // nop
                }
            } else {
                if (usernameObject.isInternal() || Validator.containsSpecialCharacters(normalized)) {
                    usernameObject = null;
                }
            }
        }

        return usernameObject;
    }

    public static Username parseFromServer(String username) {
        Username usernameObject = null;

        if (!Objects.isNullOrEmpty(username) && Validator.letterCount(username) != 0) {
            usernameObject = new Username(username);

            // Length is not checked here. Guest names pass even though their underscores count as
            // special characters.
            if (usernameObject.isGuest() || !Validator.containsSpecialCharacters(username)) {
                usernameObject.setExists(Exists.YES);
            } else {
                usernameObject = null;

            }
        }

        return usernameObject;
    }

    private Username(String username) {
        // Trimming and English upper-casing make " bob1 " and "BOB1" equal.
        this.username = username.trim().toUpperCase(Locale.ENGLISH);
        // The prefix check runs on the already upper-cased name, so guest_uid_7 is recognized as a
        // guest.
        isGuest = this.username.toUpperCase().startsWith("GUEST_UID_");
        isGenerated = Character.isDigit(this.username.charAt(0));
        isInternal = isGuest ||
                this.username.length() < MIN_USERNAME ||
                this.username.length() > MAX_USERNAME;
        exists = Exists.UNKNOWN;
    }

    public String getUsername() {
        return username;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public Exists getExists() {
        return exists;
    }

    public void setExists(Exists exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(username);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;

        } else if (obj != null && getClass() == obj.getClass()) {
            Username other = (Username) obj;
            result = Objects.equals(username, other.username);
        }

        return result;
    }

    @Override
    public String toString() {
        return username;
    }
}
