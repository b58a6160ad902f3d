package com.tormetia.android.kiosk.interfaces;

/**
 * Told of the progress of an app install.
 */
public interface MDMDelegate {

	void appInstallProgress(boolean showMessage, String message);
}
