package com.velveria.interfaces;

/**
 * Told when the upload starts, when its result has been confirmed, and when it shows an alert.
 */
public interface OnUploadListener {
	public void onUploadStarted();

	public void onUploadFinished();

	public void onShowAlertDialog();
}
