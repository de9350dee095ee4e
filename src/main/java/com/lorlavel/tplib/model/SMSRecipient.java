package com.lorlavel.tplib.model;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.Objects;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Recipient for text/sms and email activities.
 */
public class SMSRecipient extends AbstractRecipient {

    private long id;
    private String email;

    /**
     * The email stays null with this constructor, which equality compares too.
     */
    public SMSRecipient(BaseApp app, PhoneNumberUtil phoneUtil, long id, String name, String number, String type) {
        super(app, phoneUtil, name, number, type, "");
        this.id = id;
    }

    public SMSRecipient(BaseApp app, PhoneNumberUtil phoneUtil, long id, String name, String number, String email, String type) {
        super(app, phoneUtil, name, number, type, "");
        this.email = email;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Equality uses only the phone number or the email (a recipient has one of them), so the same
     * contact with a different id or name is equal. hashCode is not overridden here.
     */
    @Override
    public boolean equals(Object recipientTo) {
        if (!(recipientTo instanceof SMSRecipient))
            return false;
        return Objects.equals(phoneNumber, ((SMSRecipient)recipientTo).phoneNumber) ||
                Objects.equals(email, ((SMSRecipient)recipientTo).email);
    }
}
