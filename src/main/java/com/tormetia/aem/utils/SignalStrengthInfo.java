/*
 * Keeps a current signal level from telephony callbacks. The private constructor registers a
 * PhoneStateListener for signal-strength changes, and each callback overwrites the static strength
 * that getCurrentSignalStrength returns. GSM readings are scaled from the 0–31 range, while CDMA
 * and EVDO readings are bucketed into whole levels 0–4; -1 means unknown or not reported yet.
 * getInstance lazily creates one shared instance, and finalize stops the updates.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalStrengthInfo {

    /**
     * Static, so every reader sees the same value; it stays -1 until the first callback, and is
     * set back to -1 when GSM reports 99.
     */
    private static float strength = -1;

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    private static SignalStrengthInfo instance;
    private static Object lock = new Object();

    public static SignalStrengthInfo getInstance(Context context) {
        // The fast path returns the existing instance; otherwise an anonymous object's init() does
        // the double-checked creation under lock, and the passed context matters only for that
        // first creation.
        return instance != null ? instance : (new Object() {
            public SignalStrengthInfo init() {
                if (instance == null) {
                    synchronized (lock) {
                        if (instance == null) {
                            instance = new SignalStrengthInfo(context);
                        }
                    }
                }
                return instance;
            }
        }.init());
    }

    private SignalStrengthInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                if (signalStrength.isGsm()) {
                    int gsmStrength = signalStrength.getGsmSignalStrength();
                    // 99 is the GSM "not known or not detectable" reading.
                    if (gsmStrength == 99) {
                        strength = -1;
                    } else {
                        // used to convert to % if needed
                        strength = gsmStrength / 31.0f * 100.0f;
                        strength = strength / 25; // scale to 0-4
                        // Nonzero values get 1 added, e.g. gsmStrength 20 gives 64.5%, then 2.58,
                        // then 3.58; only a reading of 0 stays 0.
                        if (strength != 0) {
                            strength += 1;
                        }
                    }
                } else {
                    int dbm;
                    int snr = signalStrength.getEvdoSnr();
                    int dbmCdma = signalStrength.getCdmaDbm();
                    int ecio = signalStrength.getCdmaEcio();
                    int levelDbm;
                    int levelEcio;

                    // snr -1 means no EVDO reading, so the level comes from CDMA dBm and Ec/Io and
                    // the weaker one wins, e.g. dBm -90 gives 2 and Ec/Io -100 gives 3, so the
                    // level is 2. Otherwise SNR values map in pairs: 7–8 to 4, 5–6 to 3, 3–4 to 2,
                    // 1–2 to 1, anything else to 0.
                    if (snr == -1) {
                        if (dbmCdma >= -75)
                            levelDbm = 4;
                        else if (dbmCdma >= -85)
                            levelDbm = 3;
                        else if (dbmCdma >= -95)
                            levelDbm = 2;
                        else if (dbmCdma >= -100)
                            levelDbm = 1;
                        else
                            levelDbm = 0;

                        if (ecio >= -90)
                            levelEcio = 4;
                        else if (ecio >= -110)
                            levelEcio = 3;
                        else if (ecio >= -130)
                            levelEcio = 2;
                        else if (ecio >= -150)
                            levelEcio = 1;
                        else
                            levelEcio = 0;

                        dbm = (levelDbm < levelEcio ? levelDbm : levelEcio);
                    } else if (snr == 7 || snr == 8)
                        dbm = 4;
                    else if (snr == 5 || snr == 6)
                        dbm = 3;
                    else if (snr == 3 || snr == 4)
                        dbm = 2;
                    else if (snr == 1 || snr == 2)
                        dbm = 1;
                    else
                        dbm = 0;

                    // The CDMA/EVDO path always stores a whole level, unlike the fractional GSM
                    // values.
                    strength = dbm;
                }
            }
        };
        // Called from the constructor, so creating the singleton starts updates at once.
        startUpdates();
    }

    private void startUpdates() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void stopUpdates() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Unregisters the listener if the instance is ever garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopUpdates();
    }

    public float getCurrentSignalStrength() {
        return strength;
    }
	
}
