package model;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import clock.ClockSync;

/**
 * A gain timeline on the player's looper: a flat level, or slots of {gain, local time} between
 * which the gain is interpolated. update reports the gain due now to callback and re-posts itself
 * while the gain still changes. Slot times are ClockSync local time, like the segment times.
 */
public final class TrackTimeline extends Handler {
    public static final long STEP_MS = 40;

    public TrackCallback callback;
    public TimeSlot[] slots;
    public int level = 100;
    public int slotIndex;

    public interface TrackCallback {
        void onLevel(int level);
    }

    public static final class TimeSlot {
        public int gain;
        public long time;

        public TimeSlot(int gain, long time) {
            this.gain = gain;
            this.time = time;
        }
    }

    public static final class TimedTrack {
        public final long time;
        public final Object value;

        public TimedTrack(long time, Object value) {
            this.time = time;
            this.value = value;
        }
    }

    public static final class TrackPool {
        public TimedTrack[] obtain(int n) {
            return new TimedTrack[n];
        }
    }

    public final Runnable update = new Runnable() {
        @Override
        public void run() {
            TimeSlot[] s = slots;
            long next = -1;
            if (s != null && s.length != 0) {
                long now = ClockSync.getLocalTime();
                int i = slotIndex;
                if (i >= s.length || s[i].time > now)
                    i = 0;
                while (i + 1 < s.length && s[i + 1].time <= now)
                    i++;
                slotIndex = i;
                if (now < s[0].time) {
                    level = s[0].gain;
                    next = s[0].time - now;
                } else if (i + 1 < s.length) {
                    level = interpolate(now, s[i], s[i + 1]);
                    next = s[i].gain == s[i + 1].gain ? s[i + 1].time - now : Math.min(STEP_MS, s[i + 1].time - now);
                } else {
                    level = s[i].gain;
                }
            }
            TrackCallback c = callback;
            if (c != null)
                c.onLevel(level);
            removeCallbacks(this);
            if (next >= 0 && c != null)
                postDelayed(this, Math.max(1, next));
        }
    };

    public TrackTimeline(Looper looper) {
        super(looper);
    }

    /** Slots for {time offset, gain} pairs from start; cells past the pairs are left to the caller. */
    public static TimeSlot[] toSlots(long start, int[][] gains, int length) {
        TimeSlot[] out = new TimeSlot[length];
        for (int i = 0; i < gains.length && i < length; i++)
            out[i] = new TimeSlot(gains[i][1], start + gains[i][0]);
        return out;
    }

    public static void appendSlot(List<TimeSlot> list, long time, int gain) {
        list.add(new TimeSlot(gain, time));
    }

    /** Inserts at index unless the slot before it already holds this time and gain. */
    public static boolean insertSlot(List<TimeSlot> list, int index, long time, int gain) {
        if (index > 0 && index <= list.size()) {
            TimeSlot prev = list.get(index - 1);
            if (prev.time == time && prev.gain == gain)
                return false;
        }
        list.add(Math.min(index, list.size()), new TimeSlot(gain, time));
        return true;
    }

    /** The gain at time on the line from a to b; a missing end gives the other end's gain. */
    public static int interpolate(long time, TimeSlot a, TimeSlot b) {
        if (a == null)
            return b == null ? 100 : b.gain;
        if (b == null || time <= a.time)
            return a.gain;
        if (time >= b.time)
            return b.gain;
        return Math.round(a.gain + (b.gain - a.gain) * (float) (time - a.time) / (b.time - a.time));
    }
}
