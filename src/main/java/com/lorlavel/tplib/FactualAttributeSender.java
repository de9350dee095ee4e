package com.lorlavel.tplib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorlavel.tplib.model.UserPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FactualAttributeSender
{
    /**
     * Collects optional member, demographic, location and time fields and hands them to the API
     * logger. Unknown values are sent as empty strings.
     */
    public static void sendFactualData(final BaseApp app, final String adId)
    {
        String accountId = app.getFactualPartnerId();

        String userId = "";
        String gender = "";
        String age = "";
        if (BaseApp.getBaseApplication().getUserPrefs().isLoggedIn())
        {
            UserPrefs prefs = BaseApp.getBaseApplication().getUserPrefs();
            userId = (prefs.getMemberId() != null) ? prefs.getMemberId() : "";
            gender = (prefs.getGender() != null) ? prefs.getGender().toUpperCase() : "";
            // An age of 0 means unknown and is sent as empty.
            age = (prefs.getAge() != 0) ? String.valueOf(prefs.getAge()) : "";
            // The gender is compared in upper case against the localized male and female labels
            // and mapped to "m" or "f". Anything else becomes empty.
            if (gender.length() != 0)
            {
                if (gender.equals(BaseApp.getBaseApplication().getString(R.string.gender_male).toUpperCase()))
                {
                    gender = "m";
                }
                else if (gender.equals(BaseApp.getBaseApplication().getString(R.string.gender_female).toUpperCase()))
                {
                    gender = "f";
                }
                else
                {
                    gender = "";
                }
            }
        }

        String latitude = "";
        String longitude = "";
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred, and the network provider is used only when GPS has no last fix.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
        {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null)
        {
            // Formatted in Locale.US, so the decimal separator is always a point, e.g. "37.774929".
            latitude = String.format(Locale.US, "%f", location.getLatitude());
            longitude = String.format(Locale.US, "%f", location.getLongitude());
        }

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Formats the current time in UTC, e.g. "2020-01-02T03:04:05Z".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);

        String timestamp = df.format(new Date());

        app.getTextPlusAPI().factualGeopulseLogger(accountId, latitude, longitude, userId, gender, age, adId, timestamp);
    }
}
