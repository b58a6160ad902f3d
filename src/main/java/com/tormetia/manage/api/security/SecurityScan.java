/*
 * Holds the results of one device security check, fixed when the object is built, with every field
 * marked @Expose for Gson; there are no setters, so the values cannot change after construction.
 */
package com.tormetia.manage.api.security;

import com.google.gson.annotations.Expose;
import com.tormetia.aem.data.model.Peripheral;

import java.util.ArrayList;

public class SecurityScan  {
    @Expose
    private boolean discEncryptionEnabled = false;
    @Expose
    private boolean passwordEnabled = false;
    @Expose
    private boolean nonMarketAppsEnabled = false;
    @Expose
    private boolean usbDebuggingEnabled = false;
    @Expose
    private boolean nfcEnabled = false;
    @Expose
    private boolean rooted;
    @Expose
    ArrayList<Peripheral> peripherals;
    @Expose
    private String wifiSecurityLevel;

    /**
     * The parameters begin with rooted, unlike the field order, so callers must take care to pass
     * values in the right position.
     */
    public SecurityScan(boolean rooted, boolean discEncryptionEnabled, boolean passwordEnabled,
                        boolean nonMarketAppsEnabled, boolean usbDebuggingEnabled, boolean nfcEnabled, ArrayList<Peripheral> peripherals, String wifiSecurityLevel) {
        this.rooted = rooted;
        this.discEncryptionEnabled = discEncryptionEnabled;
        this.passwordEnabled = passwordEnabled;
        this.nonMarketAppsEnabled = nonMarketAppsEnabled;
        this.usbDebuggingEnabled = usbDebuggingEnabled;
        this.nfcEnabled=nfcEnabled;
        this.peripherals=peripherals;
        this.wifiSecurityLevel=wifiSecurityLevel;

    }

    public boolean isRooted() {
        return rooted;
    }

    public boolean isDiscEncryptionEnabled() {
        return discEncryptionEnabled;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public boolean isNonMarketAppsEnabled() {
        return nonMarketAppsEnabled;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    public boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public ArrayList<Peripheral> getPeripherals() {
        return peripherals;
    }

    public String getWifiSecurityLevel() {
        return wifiSecurityLevel;
    }
}
