package com.velveria.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * Supplies the meter connection to the import and is told when the import starts or finishes.
 */
public interface OnImportListener {
	public AndroidBluetoothConnection getMeterConnection();

	public void onImportStarted();

	public void onImportFinished();

	public void onShowAlertDialog();
}
