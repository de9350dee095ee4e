/*
 * Builds advertising settings from an optional remote result map, with stored values in the app's
 * private SharedPreferences as fallback. Each setting goes through get, which picks a value and
 * stages it into one shared editor. The editor is flushed once, at the end of the constructor. The
 * raw strings are then turned into an engine, an offer wall, flags and integers.
 */
package com.lorlavel.tplib.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.util.Objects;

import java.util.Map;

public class AdInfo {
	public enum Engine {
		BURSTLY, ADMOB, ADMARVEL, ADMM
	}

	public enum OfferWall {
		SPONSOR_PAY, TAPJOY
	}

	private final Engine engine;
	private final OfferWall offerWall;
	private final String keywords;
	private final boolean ASLEnable;
	public static final int DEF_TierOneAdRefresh = 30;
	public static final int DEF_TierTwoAdRefresh = 30;
	public static final String REF_TierOneAdRefresh = "androidTierOneAdRefresh";
	public static final String REF_TierTwoAdRefresh = "androidTierTwoAdRefresh";
	private final int tierOneAdRefresh;
	private final int tierTwoAdRefresh;
	private final int interstitialDailyFrequency;
	private final int interstitialSessionFrequency;

	public AdInfo(Context context) {
		this(context, null);
	}

	@SuppressLint("NewApi")
	public AdInfo(Context context, Map<String, Object> result) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Only codes 5 and 9 select ADMARVEL and BURSTLY. Every other code, including the default
		// "0", selects ADMOB, so this constructor never picks ADMM.
		switch (Objects.parseInt(get("adengine", "0", result, prefs, editor))) {
		case 5:
			this.engine = Engine.ADMARVEL;
			break;

		case 9:
			this.engine = Engine.BURSTLY;
			break;

		default:
			this.engine = Engine.ADMOB;
			break;
		}

		// Any value other than exactly "TP" selects SPONSOR_PAY.
		if (get("adDisplay", "TP", result, prefs, editor).equals("TP")) {
			offerWall = OfferWall.TAPJOY;
		}
		else {
			offerWall = OfferWall.SPONSOR_PAY;
		}

		this.keywords = get("adkeywords", null, result, prefs, editor);

		this.ASLEnable = Objects.parseBoolean(get("adASLEnable", "true", result, prefs, editor));

		this.tierOneAdRefresh = Objects.parseInt(get("androidTierOneAdRefresh", String.valueOf(DEF_TierOneAdRefresh),
				result, prefs, editor), DEF_TierOneAdRefresh);
		this.tierTwoAdRefresh = Objects.parseInt(get("androidTierTwoAdRefresh", String.valueOf(DEF_TierTwoAdRefresh),
				result, prefs, editor), DEF_TierTwoAdRefresh);

		this.interstitialDailyFrequency = Objects.parseInt(get("interFreqDaily", "0", result, prefs, editor));
		this.interstitialSessionFrequency = Objects.parseInt(get("interFreqSession", "0", result, prefs, editor));

		// apply writes to disk asynchronously on API 9 and later, and commit blocks on older
		// releases. Either way, all values staged by the get calls above are saved together.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		else {
			editor.commit();
		}
	}

	/**
	 * Precedence is a non-empty remote value, then a non-empty stored value, then defaultValue.
	 * For example, with remote absent and stored "5" it returns "5" and stages nothing. With
	 * remote "9" and stored "5" it returns "9" and stages "9" under the key. The editor write
	 * happens only when the chosen value differs from what is stored, and it is not saved until
	 * the caller commits or applies the editor.
	 */
	public String get(String key, String defaultValue, Map<String, Object> result, SharedPreferences prefs,
			SharedPreferences.Editor editor) {
		String value = null;
		String remoteValue = result == null ? null : RemoteResult.valueForKey(result, key);
		String localValue = prefs.getString(key, null);

		if (TextUtils.isEmpty(remoteValue)) {
			value = TextUtils.isEmpty(localValue) ? defaultValue : localValue;
		}
		else {
			value = remoteValue;
		}

		if (!Objects.equals(localValue, value)) {
			editor.putString(key, value);
		}

		return value;
	}

	public boolean isASLEnable() {
		return ASLEnable;
	}

	public int getTierOneAdRefresh() {
		return tierOneAdRefresh;
	}

	public int getInterstitialSessionFrequency() {
		return interstitialSessionFrequency;
	}

	public OfferWall getOfferWall() {
		return offerWall;
	}
}
