// Stand-in for Google Mobile Ads' banner view, which no registry here serves. There is no ad
// network here, so no ad is ever loaded: it is an empty view that draws nothing and calls no server.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * This is a plain View here, while the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
