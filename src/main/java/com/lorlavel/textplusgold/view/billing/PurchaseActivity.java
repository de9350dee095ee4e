/*
 * Adds a rewarded-video option to the purchase screen. onCreate builds a gender parameter, picks a
 * Supersonic app key by the user's country and starts rewarded-video setup; the lifecycle methods
 * then forward resume, pause and destroy to the same publisher. The init callbacks decide what
 * tapping the watch-videos preference does. On success it shows the Supersonic video; on failure
 * or when there are no more offers it falls back to a Tapjoy full-screen ad in a country-specific
 * currency. Dialog 8 is shown while that ad loads and dismissed on a response, and dialog 7 is
 * shown if the ad fails.
 */
package com.lorlavel.textplusgold.view.billing;

import android.os.Bundle;
import android.preference.Preference;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.textplusgold.R;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.billing.BasePurchaseActivity;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

import java.util.HashMap;

public class PurchaseActivity extends BasePurchaseActivity implements OnRewardedVideoListener {

    private static final String TAG = "PurchaseActivity";
    /**
     * Created in onCreate and shared by the lifecycle methods and the click listeners, all of
     * which null-check it before use.
     */
    private SSAPublisher mSSAPublisher;

    /**
     * Looked up by key in onCreate, so it is null if no such preference exists. Each init callback
     * replaces its click listener, so the last callback received decides what a tap does.
     */
    Preference watchVideosPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extra targeting values passed to initRewardedVideo; the map stays empty when no gender
        // is stored.
        HashMap<String, String> customParameters = new HashMap<String, String>();

        mSSAPublisher = SSAFactory.getPublisherInstance(this);

        watchVideosPreference = findPreference(getString(R.string.watch_videos));

        // A null gender is normalised to an empty string so the length check below skips adding
        // the parameter.
        String gender = "";

        if (app.getUserPrefs().getGender() != null){
            gender = app.getUserPrefs().getGender();
        }

        if(gender.length() != 0) {
            // Case-insensitive match, so "Male" or "FEMALE" is sent as "male" or "female".
            if ((gender.equalsIgnoreCase("male")) || gender.equalsIgnoreCase("female")) {
                customParameters.put("applicationUserGender", gender.toLowerCase());
            } else {
                // Otherwise the value is compared with the upper-cased localized male string; any
                // other non-empty value, even an unrecognised one, is sent as "female".
                if (gender.equals(BaseApp.getBaseApplication().getString(R.string.gender_male).toUpperCase())) {
                    customParameters.put("applicationUserGender","male");
                }
                else {
                    customParameters.put("applicationUserGender","female");
                }
            }
        }

        String superSonicAppKey = "";
        // The Canada key is used only when an assigned number has a non-US country code; no
        // number, or an unassigned one, falls back to the US key.
        if (app.getUserPrefs().getTptnPhoneNumber() != null && !app.getUserPrefs().getTptnNotAssigned()){
            if (app.getUserPrefs().getTptnCountryCode().equals(app.getString(R.string.country_code_united_states))){
                superSonicAppKey = app.getUSsuperSonicId();
            }
            else{
                superSonicAppKey = app.getCAsuperSonicId();
            }
        }
        else{
            superSonicAppKey = app.getUSsuperSonicId();
        }
        // The result arrives later through one of the onRV callbacks below, with the member id
        // identifying the user.
        mSSAPublisher.initRewardedVideo(superSonicAppKey, app.getUserPrefs().getMemberId(), customParameters, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check guards the call in case onCreate never assigned the publisher.
        if (mSSAPublisher != null) {
            mSSAPublisher.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSSAPublisher != null) {
            mSSAPublisher.onPause(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSSAPublisher != null) {
            // Pairs with the getPublisherInstance call in onCreate.
            mSSAPublisher.release(this);
        }
    }

    @Override
    public void onRVInitSuccess(AdUnitsReady aur){
        // After a successful init, a tap shows the Supersonic rewarded video; returning true marks
        // the click as handled.
        if (watchVideosPreference != null) {
            watchVideosPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(mSSAPublisher!=null) {
                        mSSAPublisher.showRewardedVideo();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onRVInitFail(String s){
        // After a failed init, taps fall back to a Tapjoy full-screen ad; one notifier is created
        // per listener and reused for every tap.
        if (watchVideosPreference != null) {
            watchVideosPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                TapjoyFullScreenAdNotifier notifier = new TapjoyFullScreenAdNotifier() {
                    // Called when the ad is ready; the work is posted to the current activity's UI
                    // thread, which shows the ad and closes the loading dialog.
                    @Override
                    public void getFullScreenAdResponse() {
                        if (app.getCurrentActivity() != null) {
                            app.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
                                    // dismissDialog throws IllegalArgumentException when that
                                    // activity never showed dialog 8, for example when the current
                                    // activity is not this one; the exception is ignored.
                                    try {
                                        app.getCurrentActivity().dismissDialog(8);
                                    } catch (IllegalArgumentException iae) {
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void getFullScreenAdResponseFailed(int error) {
                        // On failure, the loading dialog is closed on the current activity and
                        // dialog 7 is shown on this one.
                        app.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                app.getCurrentActivity().dismissDialog(8);
                                showDialog(7);
                            }
                        });
                    }
                };

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    String currencyId = "";

                    // Same country rule as the app key in onCreate: an assigned number with a
                    // non-US code picks the Canada currency, and anything else picks the US one.
                    if (app.getUserPrefs().getTptnPhoneNumber() != null && !app.getUserPrefs().getTptnNotAssigned()) {
                        if (app.getUserPrefs().getTptnCountryCode().equals(app.getString(R.string.country_code_united_states))) {
                            currencyId = app.getTapjoyUsVideoCurrencyId();
                        } else {
                            currencyId = app.getTapjoyCaVideoCurrencyId();
                        }
                    } else {
                        currencyId = app.getTapjoyUsVideoCurrencyId();
                    }

                    app.logEvent("MinutesStore/WatchVideosTapped");

                    // Reports a zero-amount USD purchase event for tracking before the ad is
                    // requested.
                    FiksuTrackingManager.uploadPurchase(app, FiksuTrackingManager.PurchaseEvent.EVENT5, 0, "USD");

                    // Shown before the request so the notifier's dismissDialog calls have a dialog
                    // to close.
                    showDialog(8);
                    TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(currencyId,notifier);

                    return true;
                }
            });
        }
    }

    @Override
    public void onRVNoMoreOffers(){
        // Same Tapjoy fallback as the failure path, except that the currency is chosen without the
        // phone-number check.
        if (watchVideosPreference != null) {
            watchVideosPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                TapjoyFullScreenAdNotifier notifier = new TapjoyFullScreenAdNotifier() {
                    @Override
                    public void getFullScreenAdResponse() {
                        if (app.getCurrentActivity() != null) {
                            app.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
                                    try {
                                        app.getCurrentActivity().dismissDialog(8);
                                    } catch (IllegalArgumentException iae) {
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void getFullScreenAdResponseFailed(int error) {
                        app.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                app.getCurrentActivity().dismissDialog(8);
                                showDialog(7);
                            }
                        });
                    }
                };

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    app.logEvent("MinutesStore/WatchVideosTapped");

                    FiksuTrackingManager.uploadPurchase(app, FiksuTrackingManager.PurchaseEvent.EVENT5, 0, "USD");

                    showDialog(8);
                    // Objects.equals tolerates a null country code, so null or any non-US code
                    // gives the Canada currency, even for users with no assigned number; the
                    // failure path gives those users the US currency.
                    TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(Objects.equals(app.getUserPrefs().getTptnCountryCode(), app.getString(R.string.country_code_united_states)) ? app.getTapjoyUsVideoCurrencyId() : app.getTapjoyCaVideoCurrencyId(),notifier);

                    return true;
                }
            });
        }
    }

    /**
     * Generic events, credits and close notifications are ignored by this activity.
     */
    @Override
    public void onRVGeneric(String eventName, String description){}

    @Override
    public void onRVAdCredited(int amount){

    }
    @Override
    public void onRVAdClosed(){

    }

}
