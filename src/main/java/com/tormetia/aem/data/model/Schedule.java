/*
 * Keeps the last heartbeat, log, stats-push and logs-push times as one process-wide record backed
 * by the Schedule table. getInstance loads the first stored row once under a lock, or starts from
 * zeroed fields, and remembers the Context that save later uses to write through
 * ScheduleDataAccess. getNextAlarmTime turns one stored time and an interval into the next time to
 * fire.
 */
package com.tormetia.aem.data.model;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class Schedule implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * The products are computed in int and fit its range; the largest, one day, is 86,400,000 ms.
     */
    public static final long FIVE_MINS_MILLIS = 1000 * 60 * 5;
    public static final long FIFTEEN_MINS_MILLIS = 1000 * 60 * 15;
    public static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;

    public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

    static final String TAG = "Schedule";

    private static final Object lock = new Object();
    private static Schedule instance;

    private long id;
    private long lastHeartBeatTime;
    private long lastLogTime;
    private long lastStatsPushTime;
    private long lastlogsPushTime;

    private Context context;

    /**
     * The instance is created only once, and later calls return it without reading the database.
     * If loading throws, the error is only logged and instance may still be null, so this returns
     * null and the next call tries again.
     */
    public static Schedule getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                try {
                    ScheduleDataAccess scheduleProvider = new ScheduleDataAccess(context);
                    scheduleProvider.open();
                    List<Schedule> schedules = scheduleProvider.findAll();
                    if (schedules.size() > 0) {
                        instance = schedules.get(0);
                    } else {
                        instance = new Schedule();
                    }
                    instance.context = context;
                    scheduleProvider.close();
                } catch (Exception e) {
                    android.util.Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return instance;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastHeartBeatTime() {
        return lastHeartBeatTime;
    }

    public void setLastHeartBeatTime(long lastHeartBeatTime) {
        this.lastHeartBeatTime = lastHeartBeatTime;
    }

    public long getLastLogTime() {
        return lastLogTime;
    }

    public void setLastLogTime(long lastLogTime) {
        this.lastLogTime = lastLogTime;
    }

    public long getLastStatsPushTime() {
        return lastStatsPushTime;
    }

    public void setLastStatsPushTime(long lastStatsPushTime) {
        this.lastStatsPushTime = lastStatsPushTime;
    }

    public long getLastlogsPushTime() {
        return lastlogsPushTime;
    }

    public void setLastlogsPushTime(long lastlogsPushTime) {
        this.lastlogsPushTime = lastlogsPushTime;
    }

    /**
     * Writes through the Context stored by getInstance; exceptions are logged, not thrown.
     */
    public void save() {
        try {
            ScheduleDataAccess scheduleProvider = new ScheduleDataAccess(context);
            scheduleProvider.open();
            scheduleProvider.save(this);
            scheduleProvider.close();
        } catch (Exception e) {
            android.util.Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns now if lastTimeMillis is 0 or the interval has already passed, otherwise
     * lastTimeMillis plus the interval: with last 1000, interval 300000 and now 101000, 200000
     * remains and the result is 301000.
     */
    public long getNextAlarmTime(long lastTimeMillis, long withIntervalOf) {
        long nowTimeMillis = System.currentTimeMillis();
        if (lastTimeMillis != 0) {
            long timeElapsed = nowTimeMillis - lastTimeMillis;
            long timeToEvent = withIntervalOf - timeElapsed;
            if (timeToEvent >= 1) {
                nowTimeMillis += timeToEvent;
            }
        }
        return nowTimeMillis;
    }
}
