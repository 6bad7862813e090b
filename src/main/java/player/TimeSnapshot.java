package player;

import android.os.Bundle;

/**
 * Snapshot of the clock state.
 */
public final class TimeSnapshot {
    /** Time offset in milliseconds. */
    public final long baseTime;

    /**
     * Elapsed time in milliseconds.
     * Reference point of the last adjustment.
     */
    public final long elapsedRef;

    /** Drift rate applied to the time elapsed since the reference. */
    public final double rate;
    public final String timeZoneId;

    /**
     * Argument order is elapsedRef before baseTime, the reverse of the field order.
     */
    public TimeSnapshot(long elapsedRef, long baseTime, double rate,
            String timeZoneId) {
        this.baseTime = baseTime;
        this.elapsedRef = elapsedRef;
        this.rate = rate;
        this.timeZoneId = timeZoneId;
    }

    /**
     * Keys must match toBundle; a missing key reads as 0, 0.0 or null.
     */
    public TimeSnapshot(Bundle bundle) {
        this.baseTime = bundle.getLong("o");
        this.elapsedRef = bundle.getLong("b");
        this.rate = bundle.getDouble("k");
        this.timeZoneId = bundle.getString("t");
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("o", this.baseTime);
        bundle.putLong("b", this.elapsedRef);
        bundle.putDouble("k", this.rate);
        bundle.putString("t", this.timeZoneId);
        return bundle;
    }
}
