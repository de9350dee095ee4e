/*
 * On every resume, reads the device's advertising ID on a background thread and then passes it,
 * with the inherited app field, to FactualAttributeSender.sendFactualData on the main thread. An
 * AsyncTask carries the ID from its background step to its completion step. If Google Play
 * services cannot supply the ID, an empty string is sent instead.
 */
package com.lorlavel.textplusgold.view.home;

import android.os.AsyncTask;

import com.lorlavel.tplib.FactualAttributeSender;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class HomeActivity extends BaseHomeActivity {
    @Override
    protected void onResume() {
        super.onResume();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String idText = "";

                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, which is
                    // why it sits in doInBackground.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HomeActivity.this);
                    idText = adInfo.getId();
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    // No advertising id available; an empty one is sent instead.
                }

                return idText;
            }

            @Override
            protected void onPostExecute(String idText) {
                FactualAttributeSender.sendFactualData(app, idText);
            }
        };

        // A fresh task is built on each resume because an AsyncTask can execute only once, so
        // every resume leads to one send.
        task.execute();
    }
}
