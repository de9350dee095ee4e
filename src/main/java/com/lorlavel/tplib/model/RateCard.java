/*
 * Holds one rate entry that is built either from a decoded server map or from a database row, and
 * is turned back into a row by getContentValues. The map constructor derives termCode and
 * rateCardId from the other fields, while fromCursor copies each stored column as it is, so a
 * stored card keeps the id it was saved with. fromCursor and getContentValues use the same column
 * names, so renaming a column in one must be matched in the other.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Map;

public class RateCard {
    private String rateCardId;
    private String origination;
    private String termination;
    private String termCode;
    private String termPrefix;
    private String consumptionType;
    private String tpParty;
    private String label;
    private float amount;

    /**
     * Delegates with a null map, so every field keeps its default (null strings, zero amount);
     * fromCursor uses it and fills the fields afterwards.
     */
    private RateCard() { this(null); }

    public RateCard(Map<String,Object> pairs) {
        if (pairs != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            origination = RemoteResult.valueForKey(pairs, "ori");
            termination = RemoteResult.valueForKey(pairs, "trm");
            // Treats termination as a region code: for "US" libphonenumber returns 1, giving "1",
            // and an unknown region gives 0, so "0".
            termCode = String.valueOf(phoneUtil.getCountryCodeForRegion(termination));
            termPrefix = RemoteResult.valueForKey(pairs, "tmp");
            consumptionType = RemoteResult.valueForKey(pairs, "cty");
            tpParty = RemoteResult.valueForKey(pairs, "tpy");
            label = RemoteResult.valueForKey(pairs, "lbl");
            amount = RemoteResult.floatValueForKey(pairs, "amt");

            // The id is the plain concatenation of five fields with no separator, e.g. "US" + "GB"
            // + "44" + "voice" + "p" gives "USGB44voicep".
            rateCardId = origination + termination + termPrefix + consumptionType + tpParty;
        }
    }

    /**
     * Returns null unless the cursor sits on a row; any column the cursor lacks is skipped and
     * leaves its field at the default.
     */
    public static RateCard fromCursor(Cursor cursor) {
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast())
            return null;

        int iId = cursor.getColumnIndex("ratePlanId");
        int iOri = cursor.getColumnIndex("origination");
        int iTrm = cursor.getColumnIndex("termination");
        int iCode = cursor.getColumnIndex("termCode");
        int iPrefix = cursor.getColumnIndex("termPrefix");
        int iCty = cursor.getColumnIndex("consumptionType");
        int iTpy = cursor.getColumnIndex("tpParty");
        int iLbl = cursor.getColumnIndex("label");
        int iAmt = cursor.getColumnIndex("amount");

        RateCard rate = new RateCard();
        if(iId >= 0)
            rate.rateCardId = cursor.getString(iId);
        if(iOri >= 0)
            rate.origination = cursor.getString(iOri);
        if(iTrm >= 0)
            rate.termination = cursor.getString(iTrm);
        if(iCode >= 0)
            rate.termCode = cursor.getString(iCode);
        if(iPrefix >= 0)
            rate.termPrefix = cursor.getString(iPrefix);
        if(iCty >= 0)
            rate.consumptionType = cursor.getString(iCty);
        if(iTpy >= 0)
            rate.tpParty = cursor.getString(iTpy);
        if(iLbl >= 0)
            rate.label = cursor.getString(iLbl);
        if(iAmt >= 0)
            rate.amount = cursor.getFloat(iAmt);

        return rate;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The id is stored under "ratePlanId", the same column that fromCursor reads back into
        // rateCardId.
        values.put("ratePlanId", rateCardId);
        values.put("origination", origination);
        values.put("termination", termination);
        values.put("termCode", termCode);
        values.put("termPrefix", termPrefix);
        values.put("consumptionType", consumptionType);
        values.put("tpParty", tpParty);
        values.put("label", label);
        values.put("amount", amount);
        return values;
    }

    public String getRateCardId() {
        return rateCardId;
    }

    public String getTermination() {
        return termination;
    }

    public void setTermination(String termination) {
        this.termination = termination;
    }

    public String getTermCode() {
        return termCode;
    }

    public String getTermPrefix() {
        return termPrefix;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
