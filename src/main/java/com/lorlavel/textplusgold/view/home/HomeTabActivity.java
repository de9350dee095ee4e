/*
 * Does the same as HomeActivity for the tabbed home screen: each resume fetches the advertising ID
 * off the main thread, then sends it with the inherited app field through
 * FactualAttributeSender.sendFactualData. It falls back to an empty ID when Google Play services
 * fails.
 */
package com.lorlavel.textplusgold.view.home;

import android.os.AsyncTask;

import com.lorlavel.tplib.FactualAttributeSender;
import com.lorlavel.tplib.view.home.BaseHomeTabActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class HomeTabActivity extends BaseHomeTabActivity {
	@Override
	protected void onResume() {
		super.onResume();

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String idText = "";

				try {
					// This blocking lookup must stay in doInBackground, off the main thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HomeTabActivity.this);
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

		// A new task per resume is required because an AsyncTask runs only once.
		task.execute();
	}
}
