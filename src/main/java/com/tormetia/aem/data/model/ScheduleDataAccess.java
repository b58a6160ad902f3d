/*
 * Stores Schedule objects in the Schedule table through the inherited database handle, which must
 * be opened first, as Schedule does before each use. save upserts by id, findAll maps every row
 * back with fromCursor, and deleteSchedule removes one row by id.
 */
package com.tormetia.aem.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDataAccess extends CommonDataAccesss {

    private static String TAG = "ScheduleDataAccess";

    /**
     * fromCursor reads by position, so this order fixes index 0 as the id and 1 to 4 as the four
     * times, with LastLogsPushTime before LastStatsPushTime.
     */
    private String[] allColumns = {"id","LastLogTime","LastLogsPushTime","LastStatsPushTime","LastHeartBeatTime"};

    public ScheduleDataAccess(Context context){
        super(context);
    }

    /**
     * The first save inserts a row and gives the object its id; later saves replace that row. A
     * failed insert (-1) is only logged.
     */
    public void save(Schedule object) {
        android.util.Log.i(TAG,"saving schedule");
        ContentValues values = new ContentValues();
        values.put("LastLogTime", object.getLastLogTime());
        values.put("LastLogsPushTime", object.getLastlogsPushTime());
        values.put("LastStatsPushTime", object.getLastStatsPushTime());
        values.put("LastHeartBeatTime", object.getLastHeartBeatTime());
        if(object.getId() > 0){
            values.put("id", object.getId());
        }
        long insertId = database.replace("Schedule", null,
                values);
        if(insertId < 0){
            android.util.Log.e(TAG,"error saving schedule object");
        } else {
            object.setId(insertId);
        }
    }

    public void deleteSchedule(Schedule object) {
        // Removes the row whose id equals the object's id, which is concatenated into the where
        // clause.
        database.delete("Schedule", "id" + " = " + object.getId(), null);
    }

    public List<Schedule> findAll() {
        android.util.Log.i(TAG,"finding schedules");
        final List<Schedule> allSchedules = new ArrayList<>();

        Cursor cursor = database.query("Schedule",
                allColumns, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Schedule object = fromCursor(cursor);
            allSchedules.add(object);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return allSchedules;
    }

    /**
     * Builds a new Schedule with no Context, so only the instance from Schedule.getInstance
     * carries one for save.
     */
    private Schedule fromCursor(Cursor cursor){
        Schedule object = new Schedule();
        object.setId(cursor.getLong(0));
        object.setLastLogTime(cursor.getLong(1));
        object.setLastlogsPushTime(cursor.getLong(2));
        object.setLastStatsPushTime(cursor.getLong(3));
        object.setLastHeartBeatTime(cursor.getLong(4));

        return object;
    }


}
