/*
 * Persists a Log snapshot across five SQLite tables and rebuilds it later. save writes the memory
 * and storage rows first and feeds their row ids into a DeviceStatus row. The process names and
 * the Log row are then keyed by that DeviceStatus id. findAll walks the Log table, and for each
 * row toLog follows those ids back with separate queries. Every method uses the inherited database
 * handle, so it must be open before any call; deleteAll clears all five tables.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class LogDataAccess extends CommonDataAccesss {
    private static final String TAG = "LogDataAccess";
    /**
     * The order of these names fixes the indices toLog reads: 0 is the Log id and 1 is the
     * DeviceStatus row id.
     */
    private String[] allLogFields = {"id", "DeviceStatus"};
    /**
     * toLog reads this projection by position, so index 12 is the MemoryStats id, 20 the
     * StorageStats id and 21 the Wifi signal strength; inserting or reordering a name shifts every
     * getter after it.
     */
    private String[] allDeviceStatusFields = {"id", "BatteryLevel",
            "BatteryStatus", "CellIPAddress", "KnownProcesses",
            "ProcessorLoad", "UptimeStats", "WifiIPAddress",
            "WifiMAC", "CellSignalStrength", "ReachabilityStatus",
            "TimeStamp", "MemoryStats", "Rooted",
            "SSID", "location", "crash", "uptime",
            "osVersion", "appVersion", "StorageStats", "WifiSignalStrength"};
    /**
     * toLog reads Total, Free and Used at indices 1, 2 and 3.
     */
    private String[] allMemoryStatsFields = {"id", "Total",
            "Free", "Used"};

    /**
     * toLog reads Total and Free at indices 1 and 2.
     */
    private String[] allStorageStatsFields = {"id", "Total",
            "Free"};
    /**
     * Column 1 (Process) is the one toLog reads into the process array.
     */
    private String[] allKnownProcessesFields = {"id", "Process"};

    public LogDataAccess(Context context) {
        super(context);
    }

    /**
     * The order matters: the MemoryStats and StorageStats row ids must exist before the
     * DeviceStatus row that stores them, and that row's id must exist before the process rows and
     * the Log row that point at it.
     */
    public void save(Log log) {
        android.util.Log.i(TAG, "saving Log");
        long id = saveMemoryStats(log);
        long storageID = saveStorageStats(log);
        // The variable is reused, so from here id holds the DeviceStatus row id rather than the
        // MemoryStats one.
        id = saveDeviceStatus(log, id, storageID);
        saveKnownProcesses(id, log);
        saveLog(log, id);
    }

    private void saveLog(Log log, long id) {
        ContentValues values = new ContentValues();
        // The Log row holds only the link to DeviceStatus; its own id comes from the insert.
        values.put("DeviceStatus", id);
        database.insert("Log", null, values);
    }

    /**
     * id and storageID are the row ids returned for MemoryStats and StorageStats, and the method
     * returns the DeviceStatus row id from insert.
     */
    private long saveDeviceStatus(Log log, long id, long storageID) {
        ContentValues values = new ContentValues();
        Log.DeviceStatus deviceStatus = log.getDeviceStatus();
        values.put("BatteryLevel", deviceStatus.getBatteryLevel());
        values.put("BatteryStatus", deviceStatus.getBatteryStatus());
        values.put("CellIPAddress", deviceStatus.getCellIPAddress());
        // A fixed "1" is stored here; the actual names go to the KnownProcesses table keyed by
        // this row's id, and toLog never reads this column back.
        values.put("KnownProcesses", "1");
        values.put("ProcessorLoad", deviceStatus.getProcessorLoad());
        values.put("UptimeStats", deviceStatus.getDeviceUptime());
        values.put("WifiIPAddress", deviceStatus.getWiFiIPAddress());
        values.put("WifiMAC", deviceStatus.getWiFiMAC());
        values.put("CellSignalStrength", deviceStatus.getCellSignalStrength());
        values.put("WifiSignalStrength", deviceStatus.getWifiSignalStrength());
        values.put("ReachabilityStatus", deviceStatus.getReachabilityStatus());
        values.put("TimeStamp", deviceStatus.getTimeStamp());
        // The value of isJailBroken is written to the Rooted column, which toLog reads back as a
        // string at index 13.
        values.put("Rooted", deviceStatus.isJailBroken());
        values.put("SSID", deviceStatus.getSSID());
        values.put("location", deviceStatus.getLocation());
        values.put("crash", deviceStatus.getCrash());
        values.put("uptime", deviceStatus.getUptime());
        values.put("osVersion", deviceStatus.getOSVersion());
        values.put("appVersion", deviceStatus.getAppVersion());
        values.put("MemoryStats", id);
        values.put("StorageStats", storageID);
        return database.insert("DeviceStatus", null, values);
    }

    /**
     * Inserts one row per name, and all of them share the DeviceStatus id in their id column, so
     * three names give three rows with the same id; an empty array inserts nothing.
     */
    private void saveKnownProcesses(long id, Log log) {
        String[] knownProcesses = log.getDeviceStatus().getKnownProcesses();
        for (int i = 0; i < knownProcesses.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("Process", knownProcesses[i]);
            database.insert("KnownProcesses", null, values);
        }
    }

    /**
     * Returns the new MemoryStats row id, which save passes on to be stored in
     * DeviceStatus.MemoryStats.
     */
    private long saveMemoryStats(Log log) {
        ContentValues values = new ContentValues();
        Log.DeviceStatus.MemoryStats memStats = log.getDeviceStatus().getMemory();
        values.put("Total", memStats.getTotal());
        values.put("Free", memStats.getFree());
        values.put("Used", memStats.getUsed());
        return database.insert("MemoryStats", null, values);
    }

    /**
     * Returns the new StorageStats row id, which save passes on to be stored in
     * DeviceStatus.StorageStats.
     */
    private long saveStorageStats(Log log) {
        ContentValues values = new ContentValues();
        Log.DeviceStatus.Storage storage = log.getDeviceStatus().getStorage();
        values.put("Total", storage.getTotal());
        values.put("Free", storage.getFree());
        return database.insert("StorageStats", null, values);
    }

    /**
     * Returns one Log per row of the Log table, each fully rebuilt by toLog; an empty table gives
     * an empty list.
     */
    public List<Log> findAll() {
        android.util.Log.i(TAG, "Retrieving all logs");
        final List<Log> allLogs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("Log", allLogFields, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Log log = toLog(cursor);
                    allLogs.add(log);
                    cursor.moveToNext();
                }
            }
        } finally {
            // Closing in finally releases the cursor even if toLog throws partway through the
            // loop.
            if (cursor != null)
                cursor.close();

        }

        return allLogs;
    }

    /**
     * Builds a Log from the current Log row, then runs up to four more queries for its device
     * status, processes, memory and storage. If no DeviceStatus row matches, the Log carries only
     * its id.
     */
    private Log toLog(Cursor cursor) {
        Log log = new Log();
        log.setId(cursor.getLong(0));
        long deviceStatusId = cursor.getLong(1);
        Cursor deviceStatusCursor = null;
        Cursor knownProcessesCursor = null;
        Cursor memoryStatsCursor = null;
        Cursor storageStatsCursor = null;
        try {
            deviceStatusCursor = database.query("DeviceStatus", allDeviceStatusFields, "id = " + deviceStatusId, null, null, null, null);
            if (deviceStatusCursor.moveToFirst()) {
                // DeviceStatus, MemoryStats and Storage are inner classes, so each is created
                // through its enclosing instance.
                Log.DeviceStatus deviceStatus = log.new DeviceStatus();
                deviceStatus.setId(deviceStatusId);
                deviceStatus.setBatteryLevel(deviceStatusCursor.getDouble(1));
                deviceStatus.setBatteryStatus(deviceStatusCursor.getString(2));
                deviceStatus.setCellIPAddress(deviceStatusCursor.getString(3));
                deviceStatus.setProcessorLoad(deviceStatusCursor.getFloat(5));
                deviceStatus.setDeviceUptime(deviceStatusCursor.getFloat(6));
                deviceStatus.setWiFiIPAddress(deviceStatusCursor.getString(7));
                deviceStatus.setWiFiMAC(deviceStatusCursor.getString(8));
                deviceStatus.setCellSignalStrength(deviceStatusCursor.getFloat(9));
                deviceStatus.setReachabilityStatus(deviceStatusCursor.getString(10));
                deviceStatus.setTimeStamp(deviceStatusCursor.getString(11));
                deviceStatus.setJailBroken(deviceStatusCursor.getString(13));
                deviceStatus.setSSID(deviceStatusCursor.getString(14));
                deviceStatus.setLocation(deviceStatusCursor.getString(15));
                deviceStatus.setCrash(deviceStatusCursor.getString(16));
                deviceStatus.setUptime(deviceStatusCursor.getLong(17));
                deviceStatus.setOSVersion(deviceStatusCursor.getString(18));
                deviceStatus.setAppVersion(deviceStatusCursor.getString(19));
                deviceStatus.setWifiSignalStrength(deviceStatusCursor.getFloat(21));
                // These two ids link to the MemoryStats and StorageStats rows that are fetched
                // below.
                long memId = deviceStatusCursor.getLong(12);
                long storageId = deviceStatusCursor.getLong(20);
                log.setDeviceStatus(deviceStatus);
                // Process rows are matched by the DeviceStatus id that saveKnownProcesses wrote
                // into their id column.
                knownProcessesCursor = database.query("KnownProcesses", allKnownProcessesFields, "id = " + deviceStatusId, null, null, null, null);
                if (knownProcessesCursor.moveToFirst()) {
                    // The array is sized by the row count and filled in cursor order from column
                    // 1; when there are no rows, the known processes are left unset.
                    String[] knownProcesses = new String[knownProcessesCursor.getCount()];
                    for (int i = 0; i < knownProcesses.length; i++) {
                        knownProcesses[i] = knownProcessesCursor.getString(1);
                        knownProcessesCursor.moveToNext();
                    }
                    deviceStatus.setKnownProcesses(knownProcesses);
                }
                // Memory and storage are looked up only when the DeviceStatus row was found, and
                // each stays unset if its own row is missing.
                memoryStatsCursor = database.query("MemoryStats", allMemoryStatsFields, "id = " + memId, null, null, null, null);
                if (memoryStatsCursor.moveToFirst()) {
                    Log.DeviceStatus.MemoryStats memoryStats = deviceStatus.new MemoryStats();
                    memoryStats.setId(memId);
                    memoryStats.setTotal(memoryStatsCursor.getLong(1));
                    memoryStats.setFree(memoryStatsCursor.getLong(2));
                    memoryStats.setUsed(memoryStatsCursor.getLong(3));
                    deviceStatus.setMemory(memoryStats);
                }
                storageStatsCursor = database.query("StorageStats", allStorageStatsFields, "id = " + storageId, null, null, null, null);
                if (storageStatsCursor.moveToFirst()) {
                    Log.DeviceStatus.Storage storageStats = deviceStatus.new Storage();
                    storageStats.setId(storageId);
                    storageStats.setTotal(storageStatsCursor.getLong(1));
                    storageStats.setFree(storageStatsCursor.getLong(2));
                    deviceStatus.setStorage(storageStats);
                }
            }
        } finally {
            // Each cursor opened here is closed, even when an exception is thrown; cursors that
            // were never opened are still null and are skipped.
            if (deviceStatusCursor != null)
                deviceStatusCursor.close();
            if (knownProcessesCursor != null)
                knownProcessesCursor.close();
            if (memoryStatsCursor != null)
                memoryStatsCursor.close();
            if (storageStatsCursor != null)
                storageStatsCursor.close();
        }
        return log;
    }

    /**
     * Empties all five tables without regard to the links between them, so findAll returns an
     * empty list afterwards.
     */
    public void deleteAll() {
        database.delete("Log", null, null);
        database.delete("DeviceStatus", null, null);
        database.delete("MemoryStats", null, null);
        database.delete("StorageStats", null, null);
        database.delete("KnownProcesses", null, null);
    }
}
