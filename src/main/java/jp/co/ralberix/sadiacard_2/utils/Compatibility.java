/*
 * True when the device's API level is at least the given level.
 */
package jp.co.ralberix.sadiacard_2.utils;

import android.os.Build;

public class Compatibility {

	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
