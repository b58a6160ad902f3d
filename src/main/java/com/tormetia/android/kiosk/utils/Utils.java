package com.tormetia.android.kiosk.utils;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;

public class Utils {

    /**
     * Hides or shows the system bar through the kiosk mode, as SystemBarReceiver does.
     */
    public static void hideNavBar(boolean hide, Context context) {
        KioskMode.getInstance(context).hideSystemBar(hide);
    }
}
