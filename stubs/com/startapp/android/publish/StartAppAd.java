// Stand-in for the StartApp SDK's ads, which no registry here serves: there is no ad network here,
// so no ad is loaded or shown, nothing is drawn and no server is called.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public static void showSlider(Activity activity) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}

	public boolean showAd() {
		return false;
	}

	public void loadAd() {
	}
}
