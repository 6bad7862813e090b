/*
 * Orders Decoder objects by ascending getSequence(), so releaseExtra in PlaybackThread deactivates
 * the lowest-sequence decoders first.
 */
package app.render;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Decoder left = (Decoder) first;
        Decoder right = (Decoder) second;
        return left.getSequence() < right.getSequence() ? -1 : (left.getSequence() == right.getSequence() ? 0 : 1);
    }
}
