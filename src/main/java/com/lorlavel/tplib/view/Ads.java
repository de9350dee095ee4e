/*
 * Shows banner ads inside a container view unless the member's saved features include the no-ads
 * feature, then keeps them rotating on a timer. insertAd lazily sets up shared static state:
 * partner and site IDs, a map of live ad views keyed by activity simple class name, and a 3-second
 * timer. It then adds an AdMarvelView and requests an ad with the targeting map from getAdParams.
 * The timer task asks the main thread for a new ad for each entry older than adRotationTime while
 * not paused. onPause and onResume toggle that flag, and onDestroy removes an entry and stops the
 * timer once the map is empty. Load results reach Observers through the singleton's setValue.
 */
package com.lorlavel.tplib.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.AdInfo;
import com.lorlavel.tplib.model.AdMarvelTimedAd;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads extends Observable {

    private static final String TAG = Ads.class.getSimpleName();
	private static Ads _instance; 
	private static int uniqueRandomID = -1;

    private static String ADMARVEL_PARTNER_ID;
	private static String ADMARVER_SITE_ID;
	private static HashMap<String, AdMarvelTimedAd> adMarvelViewHashMap;
	private static HashMap<String, Object> targetParams;
	
	private static final int MEMBER_FEATURE_NO_ADS = 42;   
	private static Timer advertisementTimer;
	private static TimerTask refreshAdvertisement;
	private static long adRotationTime = 30 * 1000; // milliseconds
	/**
	 * Guards the map and the timer fields, which the UI thread and the timer thread both touch.
	 */
	private static final Object mLock = new Object();
	public static boolean adLoaded = false;
	/**
	 * A single flag shared by all activities, so the last onPause or onResume call decides for
	 * every entry.
	 */
	private static boolean isPaused = true;

	/**
	 * Starts false, so an initial failed load sends no notification.
	 */
	private boolean watchedValue;

	/**
	 * Being public, the constructor throws on any second direct construction, so instances should
	 * come from getInstance.
	 */
	public Ads() throws Exception {
        if (_instance != null) {
        	throw new Exception("This is a singleton. Only one instance should be created.");
        } else {
        	_instance = this;
        }
    }
	
    public static Ads getInstance() {
        if (_instance == null) {
        	try {
            	_instance = new Ads();
            } catch (Exception e) {
            	// do nothing
            }
        }
       
       return _instance;
    }

	public void setValue(boolean value) {
		if (watchedValue != value) {
			watchedValue = value;
			// Observable delivers nothing unless setChanged is called first; the guard above means
			// repeated equal values notify once, e.g. true, true, false gives two notifications.
			setChanged();
			notifyObservers(value);
		}
	}

    /**
     * Returns true once an ad view is added and a request sent, null when ads are allowed but the
     * container is not a ViewGroup, and false when ads are off.
     */
    public static Boolean insertAd(final Activity activity, View adContainer) {
        if(displayAds()) {
            if (adContainer instanceof ViewGroup) {
                final BaseApp app = BaseApp.getBaseApplication();
                AdInfo adInfo = app.getTextPlusAPI().getAdInfo();
                final ViewGroup adMarvelViewContainer = (ViewGroup) adContainer;

                synchronized (mLock) {
                    initAdvertisement(app, adInfo);
                }

                // Create AdMarvelView
                AdMarvelView adMarvelView = new AdMarvelView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                adMarvelView.setLayoutParams(layoutParams);
                if (adMarvelView.getParent() != null) {
                    ((ViewGroup) adMarvelView.getParent()).removeView(adMarvelView);
                }

                ((ViewGroup) adContainer).addView(adMarvelView);
                adMarvelView.updateCurrentActivity(activity);

                adMarvelView.setListener(new MyAdMarvelListener(app));
                // getAdParams builds targetParams here on the first call, which is the map the
                // timer task later reuses for refreshes.
                adMarvelView.requestNewAd(getAdParams(app), ADMARVEL_PARTNER_ID, ADMARVER_SITE_ID);

                synchronized (mLock) {
                    // Keyed by simple class name, so a second insert from the same activity class
                    // replaces the earlier entry, and the timestamp starts that ad's rotation
                    // interval.
                    adMarvelViewHashMap.put(activity.getClass().getSimpleName(), new AdMarvelTimedAd(adMarvelView, System.currentTimeMillis()));
                }

                return true;
            } else {
                return null;
            }
        } else {
            // With ads off, the container's parent is hidden rather than the container, so the
            // whole ad slot collapses.
            if (null != adContainer && null != adContainer.getParent()) {
                ((View) adContainer.getParent()).setVisibility(View.GONE);
            }
            return false;
        }
    }
	
	/**
	 * Each ID and the timer are created once and reused, but the rotation time is reset on every
	 * call from the latest AdInfo.
	 */
	private static void initAdvertisement(BaseApp app, AdInfo adInfo) {
		if (adMarvelViewHashMap == null) {
			adMarvelViewHashMap = new HashMap<String, AdMarvelTimedAd>();
		}
		
		if (ADMARVEL_PARTNER_ID == null) {
			ADMARVEL_PARTNER_ID = app.getAdmarvelPartnerId();
		}
		
		if (ADMARVER_SITE_ID == null) {
			ADMARVER_SITE_ID = app.getAdmarvelSiteId();
		}
		
		// -1 marks "not yet generated".
		if (uniqueRandomID == -1) {
			uniqueRandomID = new SecureRandom().nextInt();
		}
		
		if (advertisementTimer == null) {
			advertisementTimer = new Timer();
			
			if (refreshAdvertisement == null) {
				refreshAdvertisement = new AdvertisementTimerTask();
				// The task checks every 3000 ms, so with a 45 s tier refresh an ad is replaced on
				// the first tick at or after 45000 ms, up to about 3 s late.
				advertisementTimer.scheduleAtFixedRate(refreshAdvertisement, 0, 3 * 1000);
			}
		}
		
		adRotationTime = (adInfo.getTierOneAdRefresh() * 1000);
	}

    /**
     * Computed once and cached; later calls return the same map even if user preferences or
     * location have changed.
     */
    public static HashMap<String, Object> getAdParams(BaseApp app) {
        if (targetParams == null) {
            final LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
            // Falls back to the network provider only when GPS has no last fix; with neither, no
            // location keys are added.
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            targetParams = new HashMap<String, Object>();
            if (app.getUserPrefs().getAge() != 0) {
                targetParams.put("AGE", String.valueOf(app.getUserPrefs().getAge()));
            }

            if (app.getUserPrefs().getDOB() != null) {
                SimpleDateFormat sdfAdv = new SimpleDateFormat("yyyy-MM-dd");
                targetParams.put("DOB", sdfAdv.format(app.getUserPrefs().getDOB().getMillis()));
            }

            String sGender = "";
            if (app.getUserPrefs().getGender() != null) {
                sGender = app.getUserPrefs().getGender();
            }

            if (sGender.length() != 0) {
                if (sGender.equalsIgnoreCase("male") || sGender.equalsIgnoreCase("female")) {
                    String sGenderValue = "m";
                    if ("female".equalsIgnoreCase(sGender)) {
                        sGenderValue = "f";
                    }
                    targetParams.put("GENDER", sGenderValue);
                } else {
                    // For values other than male or female in any case, one equal to the
                    // upper-cased gender_male resource maps to m and any other non-empty value to
                    // f.
                    if (sGender.equals(BaseApp.getBaseApplication().getString(R.string.gender_male).toUpperCase())) {
                        targetParams.put("GENDER", "m");
                    } else {
                        targetParams.put("GENDER", "f");
                    }
                }
            }

            targetParams.put("APP_VERSION", app.getSimpleAppVersion());

            if (loc != null) {
                targetParams.put("LOCATION_OBJECT", loc);
                targetParams.put("GEOLOCATION", String.format("%f, %f", loc.getLatitude(), loc.getLongitude()));
            }

            if (app.getUserPrefs().getMemberId() != null) {
                targetParams.put("TPMEMBERID", app.getUserPrefs().getMemberId());
            }
        }
	
		return targetParams;
	}

    public static boolean displayAds() {
        boolean display = true;

        BaseApp app = BaseApp.getBaseApplication();
        String savedFeatures = app.getUserPrefs().getSavedMemberFeatures();
        // An empty string means no saved features, so ads are shown.
        if (savedFeatures.length() != 0) {
            // Any JSON error, such as an element that is not an object or lacks featureId, ends
            // the scan with ads still on, even if a later element holds the no-ads feature.
            try {
                JSONArray jsonArray = new JSONArray(savedFeatures);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    if (jsonArray.getJSONObject(i) != JSONObject.NULL) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int featureId = jsonObject.getInt("featureId");
                        // For example, [{"featureId":42}] turns ads off.
                        if (featureId == MEMBER_FEATURE_NO_ADS) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }

        return display;
    }

	public static void onStart(Activity activity) {
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds;
		try {
			publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.initialize(activity, publisherIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onPause(Activity activity) {
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds;
		isPaused = true;

		try {
			publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			// If the activity never inserted an ad, the lookup fails, and the exception is printed
			// and swallowed while isPaused stays set.
			AdMarvelView.pause(activity, publisherIds, adMarvelViewHashMap.get(activity.getClass().getSimpleName()).getAdMarvelView());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onResume(Activity activity) {
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds;
		isPaused = false;

		try {
			// Resumes only an ad this activity inserted; isPaused is cleared either way.
			if (adMarvelViewHashMap != null && adMarvelViewHashMap.containsKey(activity.getClass().getSimpleName())) {
				publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelView.resume(activity, publisherIds, adMarvelViewHashMap.get(activity.getClass().getSimpleName()).getAdMarvelView()); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onStop(Activity activity) {
		Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds;
		try {
			publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.uninitialize(activity, publisherIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onDestroy(Activity activity) {
		synchronized (mLock) {
			if (adMarvelViewHashMap != null && adMarvelViewHashMap.containsKey(activity.getClass().getSimpleName())) {
				AdMarvelView adMarvelView = adMarvelViewHashMap.remove(activity.getClass().getSimpleName()).getAdMarvelView();
				adMarvelView.destroy();

				// Once the last ad is gone, the task and timer are cancelled and nulled so the
				// next initAdvertisement builds new ones, since a cancelled Timer cannot be
				// scheduled again.
				if (adMarvelViewHashMap.isEmpty()) {
					refreshAdvertisement.cancel();
					refreshAdvertisement = null;
					advertisementTimer.cancel();
					advertisementTimer.purge();
					advertisementTimer = null;
				}
			}
		}
	}
	
	private static class AdvertisementTimerTask extends TimerTask {
		private final Handler UiHandler;

		protected AdvertisementTimerTask() {
			// Bound to the main looper so ad requests made from the timer thread run on the UI
			// thread.
			UiHandler = new Handler(Looper.getMainLooper());
		}
		
		public void run() {
			// Iterates a snapshot of the shared map taken under mLock, since insertAd and
			// onDestroy change it on the UI thread.
			final AdMarvelTimedAd[] timedAds;
			synchronized (mLock) {
				timedAds = adMarvelViewHashMap.values().toArray(new AdMarvelTimedAd[0]);
			}
			for (final AdMarvelTimedAd adMarvelTimedAd : timedAds) {
				long currentTime = System.currentTimeMillis();

				if (currentTime - adMarvelTimedAd.getOnAdvertisementAdded() >= adRotationTime && !isPaused) {
					UiHandler.post(new Runnable(){
						public void run() {
							adMarvelTimedAd.getAdMarvelView().requestNewAd(targetParams, ADMARVEL_PARTNER_ID, ADMARVER_SITE_ID);
						}
					});
					
					// The timestamp is reset right away on the timer thread, before the posted
					// request runs, so the next tick does not post a second request for the same
					// ad.
					adMarvelTimedAd.setOnAdvertisementAdded(currentTime);
				}
			}
		}
	}

	private static class MyAdMarvelListener implements AdMarvelView.AdMarvelViewListener {
		private final BaseApp app;
		/**
		 * Set to 3 here and not used by the methods shown.
		 */
		private int retries = 3;
		Ads ads;

		public MyAdMarvelListener(BaseApp baseApp) {
			ads = Ads.getInstance();
			app = baseApp;
		}

		@Override
		public void onClickAd(AdMarvelView view, String url) {
			if (!url.contains("://")) {
				// assume tp
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tp://" + url));
				// NEW_TASK is required because the activity is started from the application
				// context, not from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				app.startActivity(intent);
			}
		}

		@Override
		public void onReceiveAd(AdMarvelView arg0) {
			// The shared static flag records the latest result, and the singleton passes it on to
			// Observers.
			adLoaded = true;
			ads.setValue(adLoaded);
		}

		@Override
		public void onRequestAd(AdMarvelView arg0) {
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason) {
			adLoaded = false;
			ads.setValue(adLoaded);
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onExpand() {
		}
	}

}
