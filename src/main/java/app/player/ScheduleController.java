/*
 * Drives timed schedule visibility from a JSON schedule whose items form nested levels. advance
 * recomputes one level: computeSlot finds the media entry covering the current time in a repeating
 * cycle of days and arms handler messages for the next change. Nested "weeklySh" items push a
 * deeper level, and the chosen id is written into scheduleJson before the ConnectionMonitor
 * listener is told. itemIds and startTimes are parallel per-level stacks, indexed by the message
 * what value. updateState turns visibility and the earliest upcoming start into delayed
 * onStateChanged calls.
 */
package app.player;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.playback.ConnectionMonitor;

import clock.ClockSync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScheduleController {
    /**
     * Message code for visibility changes. It cannot collide with a level index, which starts at
     * 0.
     */
    private static final int MSG_SHOW = -1;
    /**
     * Milliseconds added to local time when choosing a slot, and subtracted again when arming the
     * next alarm.
     */
    public int timeOffset;
    /**
     * Its "items" object holds every schedule and media item. advance overwrites its "id" with the
     * media chosen.
     */
    public JSONObject scheduleJson;

    /**
     * Item id per level, with level 0 as the top schedule. startTimes holds, for each level, the
     * time its next media is shown early, or null.
     */
    public final ArrayList<String> itemIds = new ArrayList<String>();
    public final ArrayList<Long> startTimes = new ArrayList<Long>();

    /**
     * active is the last visibility announced. pending forces the next updateState to announce
     * even without a change. nextAlarm is the earliest upcoming start already announced.
     */
    public boolean active = false;
    public boolean pending = false;
    public Long nextAlarm = null;

    // what is the schedule level (or MSG_SHOW), obj the local time at which the message is due
    public final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            int idx = msg.what;
            Long alarm = (Long) msg.obj;

            // A MSG_SHOW without a due time is the immediate announcement from updateState.
            if (idx == ScheduleController.MSG_SHOW && alarm == null) {
                ScheduleController.this.onStateChanged(msg.arg1 != 0);
                return;
            }

            long now = ClockSync.getLocalTime();

            // Timed messages run only once their local due time has passed, because
            // scheduleMessage deliberately fires slightly early.
            if (now >= alarm) {
                if (idx == ScheduleController.MSG_SHOW) {
                    ScheduleController.this.onStateChanged(msg.arg1 != 0);
                } else {
                    ScheduleController.this.advance(idx, msg.arg1);
                }
                return;
            }

            // woke up too early, wait for the rest
            ScheduleController.this.scheduleMessage(alarm, idx, msg.arg1);
        }
    };

    public ScheduleController(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public abstract void onStateChanged(boolean active);

    /**
     * action 0 recomputes this level's slot, 1 hides without recomputing, and 2 shows without
     * recomputing.
     */
    public final void advance(int idx, int action) {
        ClockSync.logTime(ClockSync.getLocalTime());

        long nextStart = 0L;
        boolean visible = false;

        // Deeper levels and their pending messages are dropped first, because the level being
        // recomputed decides what lies under it.
        trimTo(idx);

        // Action 2 comes a minute before the next media and shows the player without choosing a
        // media.
        if (action == 2) {
            updateState(true);
            return;
        }

        if (action == 0) {
            try {
                JSONObject root = scheduleJson;
                JSONObject items = root.getJSONObject("items");
                String startId = itemIds.get(idx);
                JSONObject startObj = items.getJSONObject(startId);

                ScheduleResult result = computeSlot(idx, startObj);
                // No media at this time: computeSlot has already queued the hide message, so
                // nothing is announced here.
                if (result.id == null) return;

                JSONObject next = items.getJSONObject(result.id);
                String nextType = next.getString("type");

                // nested weekly schedules are resolved one level deeper
                if ("weeklySh".equals(nextType)) {
                    // The nested schedule becomes level idx + 1, with no early start yet, and is
                    // resolved recursively.
                    itemIds.add(result.id);
                    startTimes.add(null);
                    advance(idx + 1, 0);
                    return;
                }

                root.put("id", result.id);
                nextStart = result.time;
                visible = true;
            } catch (Exception ignored) {
            }
        }

        // A JSON error leaves visible false, so the player is hidden and the listener gets a null
        // schedule.
        updateState(visible);

        String jsonStr = visible ? scheduleJson.toString() : null;
        ((ConnectionMonitor) this).scheduleListener.onScheduleChanged(jsonStr, nextStart, true);
    }

    /**
     * Posts a message due at local time timeMs. The delay is derived from the elapsed-realtime
     * clock, and the handler re-posts any message that arrives early. Errors drop the message
     * silently.
     */
    public final void scheduleMessage(long timeMs, int idx, int arg) {
        try {
            long now = ClockSync.getLocalTime();
            ClockSync.logDateTime(now);
            ClockSync.logDateTime(timeMs);
            Handler h = handler;
            Message msg = h.obtainMessage(idx, arg, 0, new Long(timeMs));
            long dueElapsed = ClockSync.toElapsedTime(timeMs);
            long rem = dueElapsed - SystemClock.elapsedRealtime();
            // Fires early by one part in 10000. Example: 100000 ms remaining becomes 99990 ms. The
            // handler's re-check then waits the last 10 ms, and the delay is never below 5 ms.
            long adjusted = rem - (rem / 10000L);
            if (adjusted < 5L) adjusted = 5L;
            h.sendMessageDelayed(msg, adjusted);
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the media entry covering now in the cycle. "s" and "d" are the start and duration in
     * minutes from the cycle start, and an entry without "d" lasts until the next entry's start.
     * Arms this level's messages and returns the entry's id, or null, with its start time.
     */
    public final ScheduleResult computeSlot(int idx, JSONObject slot) throws JSONException {
        long now = ClockSync.getLocalTime() + this.timeOffset + 10L;
        long today = now / 86400000L;
        int cycleDays = slot.getInt("duration");
        long startDay = slot.getLong("start");
        // Cycles start every cycleDays days from day startDay. Example: startDay 100, cycleDays 7
        // and today 110 give (10 % 7) = 3, so the cycle starts on day 107.
        long cycleStart = today - (today - startDay) % cycleDays;
        long cycleStartMs = cycleStart * 86400L * 1000L;
        long cycleEndMs = cycleStartMs + cycleDays * 86400L * 1000L;

        JSONArray entries = slot.getJSONArray("medias");
        int mediaCount = entries.length();
        // bestStart: start of the current media (0 if none), bestEnd: its end or the next start
        JSONObject bestEntry = null;
        long bestStart = 0L;
        long bestEnd = Long.MIN_VALUE;

        if (mediaCount != 0) {
            JSONObject cur = entries.getJSONObject(mediaCount - 1);
            // A last entry without "d" has no following start, so the whole level is treated as
            // having no media.
            if (!cur.has("d")) {
                bestEntry = null;
                bestStart = 0L;
                bestEnd = Long.MIN_VALUE;
            } else {
                long startMs = cycleStartMs + (long) (cur.getDouble("s") * 60000.0);
                long endMs = startMs + (long) (cur.getDouble("d") * 60000.0);
                // the last media may run past the cycle end into the next cycle
                long prevEnd = endMs >= cycleEndMs ? endMs - cycleDays * 86400L * 1000L : 0L;
                int j = 0;
                while (j < mediaCount) {
                    cur = entries.getJSONObject(j);
                    long segStartMs = cycleStartMs + (long) (cur.getDouble("s") * 60000.0);
                    long segEndMs;
                    if (cur.has("d")) {
                        segEndMs = segStartMs + (long) (cur.getDouble("d") * 60000.0);
                    } else {
                        JSONObject nextEntry = entries.getJSONObject(j + 1);
                        segEndMs = cycleStartMs + (long) (nextEntry.getDouble("s") * 60000.0);
                    }
                    ClockSync.logDateTime(now);
                    ClockSync.logDateTime(segStartMs);
                    ClockSync.logDateTime(segEndMs);
                    ClockSync.logDateTime(prevEnd);
                    // Before this entry and after the previous one ended: a gap, whose end is this
                    // entry's start.
                    if (now < segStartMs) {
                        if (now > prevEnd) {
                            bestEntry = null;
                            bestStart = 0L;
                            bestEnd = segStartMs;
                            break;
                        }
                        // now is still inside the last media's run carried over from the previous
                        // cycle, so that earlier run is returned.
                        if (j == mediaCount - 1) {
                            bestStart = startMs - cycleDays * 86400L * 1000L;
                            bestEnd = bestStart + (long) (cur.getDouble("d") * 60000.0);
                            bestEntry = cur;
                            break;
                        }
                    } else {
                        // Inside this entry's run, which becomes the result.
                        if (now <= segEndMs) {
                            bestEntry = cur;
                            bestStart = segStartMs;
                            bestEnd = segEndMs;
                            break;
                        }
                        // After the last entry: a gap until the first entry of the next cycle.
                        if (j == mediaCount - 1) {
                            bestEnd = cycleEndMs + (long) (entries.getJSONObject(0).getDouble("s") * 60000.0);
                            bestEntry = null;
                            bestStart = 0L;
                            break;
                        }
                    }
                    // The end is folded back by one cycle when it passes the cycle end, so it
                    // compares with times early in the cycle.
                    prevEnd = segEndMs;
                    if (prevEnd >= cycleEndMs) {
                        prevEnd -= cycleDays * 86400L * 1000L;
                    }
                    j++;
                }
            }
        }

        if (bestEnd >= 0L) {
            ClockSync.logDateTime(bestEnd);
        }

        ClockSync.logDateTime(bestStart);

        // Replaces every message still queued for this level.
        handler.removeMessages(idx + 0);

        Long warnTime = null;

        // No usable media: only a hide is queued, and no later alarm is set.
        if (bestEnd == Long.MIN_VALUE) {
            scheduleMessage(now, idx + 0, 1);
        } else {
            if (bestEntry == null) {
                scheduleMessage(now, idx + 0, 1);
                // In a gap the player hides now and is shown again one minute before the next
                // media starts, or 10 ms from now if that minute has already begun.
                long warn = bestEnd - 60000L;
                warnTime = new Long(warn);
                long warnAt = warn > now ? warn : now + 10L;
                scheduleMessage(warnAt, idx + 0, 2);
            }
            // Removing the offset turns the end back into local time, so the level is recomputed
            // just after the current run or gap ends.
            long alarm = bestEnd - this.timeOffset + 10L;
            scheduleMessage(alarm, idx + 0, 0);
        }

        // Record of this level's early show time. updateState takes the minimum over all levels.
        startTimes.set(idx, warnTime);

        ClockSync.logDateTime(bestEnd);
        ClockSync.logDateTime(bestStart);

        return new ScheduleResult(bestEntry != null ? bestEntry.getString("id") : null, bestStart);
    }

    /**
     * Announces visibility only when it changes, when pending is set, or, while inactive, when the
     * earliest early-show time across levels moves. The announcement goes through MSG_SHOW after
     * 500 ms, and a second MSG_SHOW is queued for that earliest time.
     */
    public final void updateState(boolean visible) {
        boolean changed = visible != active || pending;
        Long earliest = null;

        if (!active) {
            long min = Long.MAX_VALUE;
            for (Long t : startTimes) {
                if (t != null && t.longValue() < min) min = t.longValue();
            }
            if (min != Long.MAX_VALUE) earliest = Long.valueOf(min);
            // Example: with nextAlarm null and a new earliest time, the time is stored and an
            // announcement is forced even though visibility did not change.
            if (nextAlarm == null ? earliest != null : !nextAlarm.equals(earliest)) {
                nextAlarm = earliest;
                changed = true;
            }
        }

        if (changed) {
            active = visible;
            pending = false;
            if (earliest != null) {
                ClockSync.logDateTime(earliest.longValue());
            }
            Handler h = handler;
            // Removing MSG_SHOW cancels both the immediate and the timed announcement from earlier
            // calls.
            h.removeMessages(MSG_SHOW);
            Message msg = h.obtainMessage(MSG_SHOW, visible ? 1 : 0, 0);
            h.sendMessageDelayed(msg, 500L);
            if (earliest != null) {
                scheduleMessage(earliest.longValue(), MSG_SHOW, 1);
                ClockSync.logDateTime(earliest.longValue());
            }
        }
    }

    /**
     * Example: with three levels and lastIdx 0, levels 2 and 1 are removed along with their queued
     * messages, whose what value is the level.
     */
    public final void trimTo(int lastIdx) {
        int last = itemIds.size() - 1;
        if (lastIdx != last) {
            ArrayList<Long> times = this.startTimes;
            while (last > lastIdx) {
                itemIds.remove(last);
                times.remove(last);
                handler.removeMessages(last + 0);
                last--;
            }
        }
    }

    /**
     * The media id is null when no media covers now. time is the media's start, or 0 when there is
     * none.
     */
    public final class ScheduleResult {
        public final String id;
        public final long time;

        public ScheduleResult(String id, long time) {
            this.id = id;
            this.time = time;
        }
    }
}
