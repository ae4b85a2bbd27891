/*
 * Checks whether the GPS location provider is enabled, and shows a confirmation alert built
 * through GuiUtils with localized title and question strings.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.velveria.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.grx_ctm.R;

public class GpsUtils {
	public static boolean isGPSOn(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; other location providers are not considered.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void showConfirmGPSDialog(Activity activity, CustomAlertOnClickListener handler) {
		// The listener is passed through to GuiUtils unchanged.
		GuiUtils.showAlertDialog(activity, false, activity.getResources().getString(R.string.confirm),
				activity.getResources().getString(R.string.gps_question), handler);
	}
}
