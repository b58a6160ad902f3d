package com.tormetia.android.kiosk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 *
 *         Retrieve logcat messages from the device.
 *         Can be restricted by log level and tag
 *         filters.
 *
 */
public class LogCatRetriever {

    public static final String TAG = "LogCatRetriever";

    public static final String DEBUG = "D";
    public static final String ERROR = "E";
    public static final String INFO = "I";
    public static final String VERBOSE = "V";
    public static final String WARN = "W";

    /**
     * Get a Collection of log cat messages.
     * Retrieved messages are dependent on the
     * tagInfo and levelInfo entered.
     *
     * @param levelInfo     the log level of the message
     * @param tagInfo       the tag of the message
     * @return a Collection containing log cat messages containing the
     *      specified levelInfo and tagInfo
     */
    public static ArrayList<String> getLogsForLevelAndTag(final String levelInfo, final String tagInfo) {

        final StringBuilder command = new StringBuilder();
        // The -d flag makes logcat dump the current buffer and exit, so the read loop below ends
        // instead of following the log.
        command.append("logcat -d ");
        // Builds a filter spec of the form tag:level, e.g. "MDMService:E" for tag MDMService at
        // level E, using the letter constants above.
        command.append(tagInfo);
        command.append(":");
        command.append(levelInfo);

        BufferedReader bufferedReader = null;

        final ArrayList<String> logInfo = new ArrayList<String>();

        try {
            final Process process = Runtime.getRuntime().exec(command.toString());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logInfo.add(line);
            }
        } catch (final IOException ioException) {
            // On failure, the lines read so far are still returned, possibly none. The caller
            // never sees the exception.
            Log.e(TAG, ioException.getMessage(), ioException);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (final IOException ignore) {
                    //ignore
                }
            }
        }
        return logInfo;
    }
}
