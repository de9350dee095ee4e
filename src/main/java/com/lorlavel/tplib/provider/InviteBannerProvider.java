/*
 * Keeps the set of numbers that have been invited as a JSON object mapping each number to true,
 * persisted as one string in user preferences. getInstance creates the single instance on first
 * use, which loads the saved string. saveNumber adds a key and writes the whole object back.
 * checkNumber looks a key up.
 */
package com.lorlavel.tplib.provider;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteBannerProvider {
    private static InviteBannerProvider _instance;
    private static String TAG = "InviteBannerProvider";
    private UserPrefs userPrefs = BaseApp.getBaseApplication().getUserPrefs();
    private JSONObject inviteNumberObject = null;

    private InviteBannerProvider() throws Exception {
        if (_instance != null) {
            throw new Exception("This is a singleton. Only one instance should be created.");
        }

        _instance = this;
        initializeJsonObject();
    }

    public static InviteBannerProvider getInstance() {
        if (_instance == null) {
            try {
                _instance = new InviteBannerProvider();
            } catch (Exception e) {
            }
        }

        return _instance;
    }

    private void initializeJsonObject() {
        // An empty stored string starts a new empty object. Unparsable JSON leaves
        // inviteNumberObject null, so checkNumber then returns false.
        if (userPrefs.getsInviteNumbersJsonString().equals("")) {
            inviteNumberObject = new JSONObject();
        } else {
            try {
                inviteNumberObject = new JSONObject(userPrefs.getsInviteNumbersJsonString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

    }

    public void saveNumber(String number) {
        try {
            inviteNumberObject.put(number, true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        userPrefs.edit().setInviteNumbersJsonString(inviteNumberObject.toString()).commit();
    }
    
    /**
     * A number never saved makes getBoolean throw JSONException, which is caught, so the result is
     * false. After saveNumber("123"), checkNumber("123") returns true.
     */
    public boolean checkNumber(String number) {
    	if(inviteNumberObject == null || number == null || number.equalsIgnoreCase("")) {
    		return false;
    	}
    	boolean bool = false;
    	try {
    		bool = inviteNumberObject.getBoolean(number);
    	} catch(JSONException ex) {
    		ex.printStackTrace();
    	}
    	return bool;
    }

}
