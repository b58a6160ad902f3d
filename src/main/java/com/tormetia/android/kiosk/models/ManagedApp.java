/*
 * Holds one app's identity, store data and install details as plain fields with getters and
 * setters. getPrefKey derives a settings key from the file name. description, image and
 * isSystemApp have setters only.
 */
package com.tormetia.android.kiosk.models;

import android.graphics.drawable.Drawable;

import com.tormetia.android.kiosk.constants.Constants;

/**
 * An app on the device or in the server's store, as the lists and the install calls use it.
 */
public class ManagedApp {

    private String name;
    private String packageName;
    /**
     * getPrefKey needs this set.
     */
    private String fileName;
    private String version;
    /**
     * This is kept as a string, so any numeric comparison has to parse it first.
     */
    private String versionCode;
    private String description;
    private Drawable image;
    private String apkPath;
    private String blobUrl;
    private boolean isSystemApp;
    /**
     * This is read through shouldRemoveOnUnEnroll and stays false unless it is set.
     */
    private boolean removeOnUnEnroll;

    /**
     * The app's settings key: the prefix and the file name with dots turned to underscores.
     */
    public String getPrefKey() {
        // This throws NullPointerException if fileName was never set. replace swaps every dot, not
        // just the first, so app.v2.apk gives MASM_PREFIX followed by app_v2_apk.
        return Constants.MASM_PREFIX + fileName.replace(".", "_");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getBlobUrl() {
        return blobUrl;
    }

    public void setBlobUrl(String blobUrl) {
        this.blobUrl = blobUrl;
    }

    public void setIsSystemApp(boolean isSystemApp) {
        this.isSystemApp = isSystemApp;
    }

    public boolean shouldRemoveOnUnEnroll() {
        return removeOnUnEnroll;
    }

    public void setRemoveOnUnEnroll(boolean removeOnUnEnroll) {
        this.removeOnUnEnroll = removeOnUnEnroll;
    }
}
