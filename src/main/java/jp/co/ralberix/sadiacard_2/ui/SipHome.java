package jp.co.ralberix.sadiacard_2.ui;

import android.app.Activity;

/**
 * The app's home screen, which can embed CardInfoPrefs as a tab. Only what CardInfoPrefs needs of it.
 */
public class SipHome extends Activity {

	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
}
