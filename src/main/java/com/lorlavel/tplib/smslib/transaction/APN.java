/*
 * Holds the MMS connection settings of one access point: MMSC URL, proxy host and port, APN type,
 * and whether a proxy is used. The constructor starts every string empty and the flag false.
 * getDefaultAPNSettings supplies a fallback when the carrier table yields no rows, matching a
 * single operator name and returning null otherwise or on any exception.
 */
package com.lorlavel.tplib.smslib.transaction;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorlavel.tplib.BaseApp;

class APN {
	
	public String MMSCenterUrl;
	public String MMSPort;
	public String MMSProxy;
	public String MMSType;
	public boolean HasProxy;
	
	APN(){
		super();
		MMSCenterUrl = "";
		MMSPort = "";
		MMSProxy = "";
		MMSType = "";
		HasProxy = false;
	}
	
	/**
	 * The proxy port, or 80 when it is empty or not a number.
	 */
	public int getProxyPort() {
		try {
			return Integer.parseInt(MMSPort);
		} catch (NumberFormatException e) {
			// parseInt also throws NumberFormatException for null, so a null port read from the
			// carrier table yields 80 as well.
			return 80;
		}
	}
	
	public static APN getDefaultAPNSettings(Context context) {
		try {
			TelephonyManager telManager = BaseApp.getBaseApplication().getTelephonyManager();
						
			String operatorName = telManager.getNetworkOperatorName();
			if (operatorName.equalsIgnoreCase("MetroPCS")) {
				APN apn = new APN();
				apn.HasProxy = false;
				apn.MMSCenterUrl = "http://mms.metropcs.net:3128/mmsc";
						
				return apn;
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
}
