// Stand-in for Google Mobile Ads' full-screen ad, which no registry here serves. There is no ad
// network here, so nothing ever loads: isLoaded() answers false and show() draws nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
