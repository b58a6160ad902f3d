package com.tormetia.android.kiosk.interfaces;

import com.tormetia.android.kiosk.models.ManagedApp;

/**
 * Told when the user confirmed installing or removing an app.
 */
public interface ApplicationListener {

	void handleAppAction(ManagedApp app, boolean install);
}
