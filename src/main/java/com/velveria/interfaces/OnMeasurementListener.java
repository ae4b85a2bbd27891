/*
 * Host callbacks that supply the meter's Bluetooth connection and receive measurement start,
 * finish and alert-dialog events.
 */
package com.velveria.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnMeasurementListener {
	public AndroidBluetoothConnection getMeterConnection();

	public void onMeasurementStarted();

	public void onMeasurementFinished();
	
	public void onShowAlertDialog();

}
