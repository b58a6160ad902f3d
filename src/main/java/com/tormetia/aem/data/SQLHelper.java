/*
 * Defines the local "logging.db" SQLite schema and exposes its table and column names as
 * constants. There are six tables: Log, DeviceStatus, MemoryStats, StorageStats, KnownProcesses
 * and Schedule. Log rows point at DeviceStatus rows, and DeviceStatus rows point at MemoryStats
 * and StorageStats rows by id. onCreate builds all six tables. onUpgrade drops them and runs
 * onCreate again, so any version change throws away every stored row.
 */
package com.tormetia.aem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * all tables.
     */
    public static final int DATABASE_VERSION = 21;
    public static final String DATABASE_NAME = "logging.db";
    public static final String TABLE_LOG = "Log";
    public static final String COLUMN_ID = "id";

    public static final String TABLE_SCHEDULE = "Schedule";
    public static final String COLUMN_TIMESTAMP = "TimeStamp";
    public static final String COLUMN_LAST_LOG_TIME = "LastLogTime";
    public static final String COLUMN_LAST_LOGS_PUSH_TIME = "LastLogsPushTime";
    public static final String COLUMN_LAST_STATS_PUSH_TIME = "LastStatsPushTime";
    public static final String COLUMN_LAST_HEART_BEAT_TIME = "LastHeartBeatTime";


    public static final String TABLE_DEVICE_STATUS = "DeviceStatus";
    public static final String COLUMN_PROCESSOR_LOAD = "ProcessorLoad";
    public static final String COLUMN_BATTERY_LEVEL = "BatteryLevel";
    public static final String COLUMN_BATTERY_STATUS = "BatteryStatus";
    public static final String COLUMN_CELL_SIGNAL_STRENGTH = "CellSignalStrength";
    public static final String COLUMN_WIFI_SIGNAL_STRENGTH = "WifiSignalStrength";
    public static final String COLUMN_CELL_IP_ADDRESS = "CellIPAddress";
    public static final String COLUMN_WIFI_IP_ADDRESS = "WifiIPAddress";
    public static final String COLUMN_WIFI_MAC = "WifiMAC";
    public static final String COLUMN_SSID = "SSID";
    public static final String COLUMN_REACHABILITY = "ReachabilityStatus";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_CRASH = "crash";
    public static final String COLUMN_UPTIME = "uptime";
    public static final String COLUMN_OS_VERSION = "osVersion";
    public static final String COLUMN_APP_VERSION = "appVersion";
    public static final String COLUMN_ROOTED = "Rooted";
    public static final String COLUMN_UPTIME_STATS = "UptimeStats";


    public static final String TABLE_MEMORY_STATS = "MemoryStats";
    public static final String COLUMN_TOTAL = "Total";
    public static final String COLUMN_FREE = "Free";
    public static final String COLUMN_USED = "Used";

    public static final String TABLE_STORAGE_STATS = "StorageStats";
    /**
     * These reuse the names "Free" and "Total" from the memory columns; this works because they
     * live in a separate table.
     */
    public static final String COLUMN_STORAGE_FREE = "Free";
    public static final String COLUMN_STORAGE_TOTAL = "Total";

    public static final String TABLE_KNOWN_PROCESSES = "KnownProcesses";
    public static final String COLUMN_PROCESS = "Process";



    /**
     * Each foreign-key column is named after the table it refers to. COLUMN_KNOWN_PROCESSES and
     * COLUMN_KNOWN_PROCESSES_FK are the same string, and in DeviceStatus that column is plain
     * not-null text, not a reference.
     */
    public static final String COLUMN_DEVICE_STATUS_FK = "DeviceStatus";
    public static final String COLUMN_MEMORY_STATUS_FK = "MemoryStats";
    public static final String COLUMN_STORAGE_STATS_FK = "StorageStats";
    public static final String COLUMN_KNOWN_PROCESSES = "KnownProcesses";
    public static final String COLUMN_KNOWN_PROCESSES_FK = "KnownProcesses";


    /**
     * A Log row holds only its own id and the id of one DeviceStatus row.
     */
    private static final String CREATE_LOG_TABLE = "create table " + TABLE_LOG
            + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DEVICE_STATUS_FK + " integer, "
            + "FOREIGN KEY (" + COLUMN_DEVICE_STATUS_FK + ")"
            + " REFERENCES " + TABLE_DEVICE_STATUS + " (id)"
            + ");";



    /**
     * One DeviceStatus row is a single device snapshot. Inserts must supply every not-null column,
     * such as battery, cell IP, processes, processor load, reachability, timestamp, rooted and
     * SSID, or SQLite rejects the row. The timestamp is stored as text. Memory and storage figures
     * live in their own tables and are linked through the two integer id columns.
     */
    private static final String CREATE_DEVICE_STATUS_TABLE = "create table " + TABLE_DEVICE_STATUS
            + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_BATTERY_LEVEL + " real not null,"
            + COLUMN_BATTERY_STATUS + " text not null,"
            + COLUMN_CELL_IP_ADDRESS + " text not null,"
            + COLUMN_KNOWN_PROCESSES + " text not null,"
            + COLUMN_PROCESSOR_LOAD + " real not null,"
            + COLUMN_UPTIME_STATS + " real,"
            + COLUMN_WIFI_IP_ADDRESS + " text,"
            + COLUMN_WIFI_MAC + " text,"
            + COLUMN_CELL_SIGNAL_STRENGTH + " real,"
            + COLUMN_MEMORY_STATUS_FK + " integer,"
            + COLUMN_REACHABILITY + " text not null,"
            + COLUMN_TIMESTAMP + " text not null,"
            + COLUMN_ROOTED + " text not null,"
            + COLUMN_SSID + " text not null,"
            + COLUMN_LOCATION + " text,"
            + COLUMN_CRASH + " text,"
            + COLUMN_UPTIME + " integer,"
            + COLUMN_OS_VERSION + " text,"
            + COLUMN_APP_VERSION + " text,"
            + COLUMN_WIFI_SIGNAL_STRENGTH + " real,"
            + COLUMN_STORAGE_STATS_FK + " integer, "

            + "FOREIGN KEY (" + COLUMN_MEMORY_STATUS_FK + ")"
            + " REFERENCES " + TABLE_MEMORY_STATS + " (id), "

            + "FOREIGN KEY (" + COLUMN_STORAGE_STATS_FK + ")"
            + " REFERENCES " + TABLE_STORAGE_STATS + " (id)"
            + ");";

    private static final String CREATE_MEMORY_STATS_TABLE = "create table " + TABLE_MEMORY_STATS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_TOTAL + " integer not null, "
            + COLUMN_FREE + " integer not null, "
            + COLUMN_USED + " integer not null"
            + ");";

    private static final String CREATE_STORAGE_STATS_TABLE = "create table " + TABLE_STORAGE_STATS
            + " ("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_STORAGE_FREE + " integer not null, "
            + COLUMN_STORAGE_TOTAL + " integer not null"
            + "); ";

    /**
     * There is no primary key here, and id is a plain integer, so several rows may share one id,
     * each with its own process name.
     */
    private static final String CREATE_KNOWN_PROCESSES_TABLE = "create table " + TABLE_KNOWN_PROCESSES + " ("
            + COLUMN_ID + " integer,"
            + COLUMN_PROCESS + " text not null"
            + ");";



    /**
     * Every last-run time is stored as not-null text, so a new Schedule row needs all four values.
     * The id column is written as a literal "id", the same value as COLUMN_ID.
     */
    private static final String CREATE_SCHEDULE_TABLE = "create table " + TABLE_SCHEDULE + " "
            + "("
            + "id integer primary key autoincrement,"
            + COLUMN_LAST_LOG_TIME + " text not null, "
            + COLUMN_LAST_LOGS_PUSH_TIME + " text not null, "
            + COLUMN_LAST_STATS_PUSH_TIME + " text not null, "
            + COLUMN_LAST_HEART_BEAT_TIME + " text not null"
            + ");";

    /**
     * The trailing space lets a table name be appended directly, giving for example "DROP TABLE IF
     * EXISTS Log".
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

    public SQLHelper(Context context) {
        // The null cursor factory makes queries use the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Log is created before the DeviceStatus table it references. SQLite accepts this because
        // foreign-key targets are checked only when the key is used, and foreign keys are not
        // enforced unless the connection turns them on.
        database.execSQL(CREATE_LOG_TABLE);
        database.execSQL(CREATE_DEVICE_STATUS_TABLE);
        database.execSQL(CREATE_MEMORY_STATS_TABLE);
        database.execSQL(CREATE_STORAGE_STATS_TABLE);
        database.execSQL(CREATE_KNOWN_PROCESSES_TABLE);
        database.execSQL(CREATE_SCHEDULE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

        // oldVersion and newVersion are ignored, so an upgrade from any version drops all six
        // tables, including any stored logs and schedule times.
        database.execSQL(DROP_TABLE + TABLE_MEMORY_STATS);
        database.execSQL(DROP_TABLE + TABLE_STORAGE_STATS);
        database.execSQL(DROP_TABLE + TABLE_DEVICE_STATUS);
        database.execSQL(DROP_TABLE + TABLE_KNOWN_PROCESSES);
        database.execSQL(DROP_TABLE + TABLE_LOG);
        database.execSQL(DROP_TABLE + TABLE_SCHEDULE);


        // Rebuilding through onCreate gives an upgraded database the same schema as a fresh
        // install.
        onCreate(database);
    }

}
