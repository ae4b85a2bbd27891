/*
 * Starts or stops one of the app's own services only when its current running state calls for it.
 * Both public methods first ask isServiceFound, which scans the ActivityManager's running-service
 * list. Only when a start or stop would change that state is the service Intent sent.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceUtils {
	
	private static final String TAG = "ServiceUtils";
	
	/** Start service.*/
	public static void startService(Context context, Class<?> clss) {
		// Skipping the start when the service is already listed avoids sending a second start
		// Intent to a running service.
		final boolean isServiceFound = isServiceFound(context, clss);

		if (!isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.startService(intent);
		}else{
			Log.i(TAG, "Service: " + clss.getSimpleName() + " already running !!!!!");
		}
	}

	/** Stop service.*/
	public static void stopService(Context context, Class<?> clss) {
		final boolean isServiceFound = isServiceFound(context, clss);

		if (isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.stopService(intent);
		}else{
			Log.i(TAG, "Service: " + clss.getSimpleName() + " not running !!!!!");
		}
	}
	
	/**
	 * Get the service's status
	 * @return true for running, false for not running.
	 */
	private static boolean isServiceFound(Context context, Class<?> clss) {
		boolean isServiceFound = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole running-service list, so no match is lost to a size
		// cap.
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		
		String packageName = context.getPackageName();
		String className = clss.getName();
		for (ActivityManager.RunningServiceInfo service : services) {
			// Both the package name and the class name must match, so a service with the same
			// class name in another package does not count.
			if (packageName.equals(service.service.getPackageName()) &&
					className.equals(service.service.getClassName())) {
				isServiceFound = true;
				break;
			}
		}
		return isServiceFound;
	}
}
