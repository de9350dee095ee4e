/*
 * Pairs an AdMarvelView with a long timestamp of when it was added. The view is fixed at
 * construction, while the timestamp can be reset later through its setter.
 */
package com.lorlavel.tplib.model;

import com.admarvel.android.ads.AdMarvelView;

/**
 * Class to track time when an ad was added.
 */
public class AdMarvelTimedAd {

	private AdMarvelView adMarvelView;
	private long onAdvertisementAdded;

	public AdMarvelTimedAd(AdMarvelView adMarvelView, long onAdvertisementAdded) {
		this.adMarvelView = adMarvelView;
		this.onAdvertisementAdded = onAdvertisementAdded;
	}

	public AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	public long getOnAdvertisementAdded() {
		return onAdvertisementAdded;
	}

	public void setOnAdvertisementAdded(long onAdvertisementAdded) {
		this.onAdvertisementAdded = onAdvertisementAdded;
	}
}
