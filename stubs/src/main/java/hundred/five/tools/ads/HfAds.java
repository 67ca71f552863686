/*
 * Stand-in for the hundred.five ad library, which no package registry serves. It shows no ads;
 * its one working part hands the back key to the app's own rate dialog.
 */
package hundred.five.tools.ads;

import android.app.Activity;

import com.beldania.bassbooster.AppRater;

public class HfAds {

	public interface OnSplashClose {
		void onSplashClose();
	}

	public HfAds(Activity activity, OnSplashClose onSplashClose) {
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void showAppOfTheDay() {
	}

	public void showAirpush() {
	}

	public void loadAppNext() {
	}

	/**
	 * Returns true when the activity may close: false while the rate dialog has just been shown.
	 */
	public boolean onBackPressed(AppRater appRater) {
		return appRater.doRate();
	}
}
