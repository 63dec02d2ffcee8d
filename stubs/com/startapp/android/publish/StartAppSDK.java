// Stand-in for the StartApp SDK, which no registry here serves: there is no ad network here, so
// init keeps nothing and calls no server.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {
	private StartAppSDK() {
	}

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
