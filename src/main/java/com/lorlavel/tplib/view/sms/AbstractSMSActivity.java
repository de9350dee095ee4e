/*
 * Shows ads on SMS screens only when both the app-wide ad setting and the user's SMS ad preference
 * allow them.
 */
package com.lorlavel.tplib.view.sms;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

public abstract class AbstractSMSActivity extends BaseSinglePaneActivity {
	
	@Override
	protected boolean displayAds() {
		return app.displayAds() && app.getUserPrefs().displaySMSAds();
	}
}
