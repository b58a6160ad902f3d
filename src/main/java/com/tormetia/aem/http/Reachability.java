package com.tormetia.aem.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

    /**
     * Whether the device has a connected network to reach the server at url. Only the active
     * network is checked; the server itself is not contacted.
     */
    public static boolean isOnline(Context context, String url) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
