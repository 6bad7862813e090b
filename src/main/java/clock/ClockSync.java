package clock;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import drawable2.DrawableSource;
import player.TimeSnapshot;

/**
 * Clock corrected from snapshots of a reference time.
 */
public final class ClockSync {
    /**
     * Clock fields are changed and read under this instance's monitor.
     */
    public final static ClockSync INSTANCE = new ClockSync();
    /*
     * Time offset in milliseconds added to the elapsed time.
     * Elapsed time in milliseconds of the previous corrective update.
     * Rate of corrective adjustment applied to the time elapsed since that update.
     * Time-zone of the clock and its id.
     */
    public long baseTime;
    /**
     * Corrected UTC = elapsed + round(rate * (elapsed - elapsedRef)) + baseTime.
     */
    public long elapsedRef;
    public double rate;
    public TimeZone timeZone;
    public String timeZoneId;

    /**
     * Iteration works on a copy, so adding or removing listeners during a notification does not
     * disturb it.
     */
    public final CopyOnWriteArrayList<DrawableSource> listeners;

    /**
     * Gets {@link TimeZone} id string.
     */
    public static synchronized String getTimeZoneId() {
        return INSTANCE.timeZoneId;
    }

    public ClockSync() {
        baseTime = 0;
        elapsedRef = 0;
        rate = 0;
        timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Converts a local time into elapsed realtime.
     * Throws if the local time does not exist in the clock's time-zone.
     */
    public static synchronized long toElapsedTime(long inpTime) throws Exception {

        long milliseconds = inpTime;

        TimeZone timeZone = ClockSync.INSTANCE.timeZone;

        // Adjust given time for zone discrepency
        long offset = timeZone.getOffset(milliseconds);

        // Local to UTC, using the offset at the local value; for example a local time of 3,600,000
        // with offset 3,600,000 gives 0.
        milliseconds -= offset;

        // Check for invalid (dst induced) time
        if (timeZone.getOffset(milliseconds) != offset) {
            // If the offset at the UTC result differs, the local time lies in a DST gap or
            // boundary.
            throw new Exception("InvalidLocalTime");
        }

        // UTC minus (baseTime + delta) gives the elapsed realtime at which the clock shows that
        // time; delta is taken at the current elapsed time.
        return milliseconds - ClockSync.getCorrectedOffset();
    }

    public static synchronized void logTime(long valueLong) {
        // Zero is skipped; the formatted text is not used.
        if (valueLong == 0) return;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        simpleDateFormat.format(Long.valueOf(valueLong));
    }

    public static void checkTime(long valueLong) {
        logTime(valueLong);
    }

    public static synchronized void logDateTime(long valueLong) {
        if (valueLong == 0) return;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        simpleDateFormat.format(Long.valueOf(valueLong));
    }

    public static TimeSnapshot snapshot() {
        TimeSnapshot snapshot;
        ClockSync timeAnchor = ClockSync.INSTANCE;
        synchronized (timeAnchor) {
            snapshot =  new TimeSnapshot(timeAnchor.elapsedRef, timeAnchor.baseTime, timeAnchor.rate, timeAnchor.timeZoneId);
        }
        return snapshot;
    }

    public static synchronized void setSnapshot(TimeSnapshot timeSnapshot) {
        ClockSync.INSTANCE.applySnapshot(timeSnapshot);
    }

    /**
     * Gets the local time, adjusted for time-zone discrepencies.
     */
    public static long getLocalTime() {
        ClockSync clockSync = ClockSync.INSTANCE;
        synchronized (clockSync) {
            long elapsed = SystemClock.elapsedRealtime();
            // With elapsed 10000, elapsedRef 4000, rate 0.001 and baseTime 1,000,000, delta is 6
            // and time is 1,010,006.
            long delta = Math.round(clockSync.rate * (elapsed - clockSync.elapsedRef));
            long time = (elapsed + delta) + clockSync.baseTime;
            // Adds the zone offset, so the result is local wall-clock millis, not a UTC instant.
            return (clockSync.timeZone.getOffset(time) + time);
        }
    }

    /**
     * Gets the corrected UTC time in millis.
     */
    public static long getUtcTime() {
        ClockSync clockSync = ClockSync.INSTANCE;
        synchronized (clockSync) {
            long elapsed = SystemClock.elapsedRealtime();
            long delta = Math.round(clockSync.rate * (elapsed - clockSync.elapsedRef));
            return (elapsed + delta) + clockSync.baseTime;
        }
    }

    /**
     * Gets the corrected offset in millis between UTC time and elapsed time.
     */
    public static long getCorrectedOffset() {
        ClockSync clockSync = ClockSync.INSTANCE;
        synchronized (clockSync) {
            long elapsed = SystemClock.elapsedRealtime();
            long delta = Math.round(clockSync.rate * (elapsed - clockSync.elapsedRef));
            // Leaves out elapsed itself: this equals getUtcTime() minus elapsedRealtime.
            return clockSync.baseTime + delta;
        }
    }

    public static synchronized String formatLocal(long inpTime, String inpFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inpFormat);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
        return simpleDateFormat.format(Long.valueOf(inpTime));
    }

    public final synchronized void applySnapshot(TimeSnapshot snapshot) {
        // Exact comparison, so applying an identical snapshot notifies no one.
        boolean didClockChange = (baseTime != snapshot.baseTime || elapsedRef != snapshot.elapsedRef || rate != snapshot.rate);
        if (didClockChange) {
            this.baseTime = snapshot.baseTime;
            this.rate = snapshot.rate;
            this.elapsedRef = snapshot.elapsedRef;
        }
        String timeZoneId = snapshot.timeZoneId;
        // A null zone id keeps the current zone; a zone change notifies with true even if the
        // clock also changed, so one notice goes out per apply.
        if (timeZoneId != null && !this.timeZoneId.equals(timeZoneId)) {
            this.timeZoneId = timeZoneId;
            // An unknown id yields GMT.
            this.timeZone = TimeZone.getTimeZone(timeZoneId);
            notifyListeners(true);
        } else if (didClockChange) {
            notifyListeners(false);
        }
    }

    public final void notifyListeners(boolean didTimeZoneChange) {
        synchronized (this) {
        }
        for (DrawableSource listener : listeners) {
            listener.getDrawable();
        }
    }
}
