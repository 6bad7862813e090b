/*
 * Describes one transition read from JSON: a type code, duration and pause in milliseconds, an
 * interpolator code, and up to four float parameters whose meaning depends on the type. parse
 * builds it, and TransitionCache.createTransition later pads the parameters to four and passes
 * them to the matching transition's setValues. pause and interpolator hold -1 when not given.
 */
package transition;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransitionSpec implements Cloneable {

    public final int type;
    public final int duration;
    public int pause = -1;
    public int interpolator = -1;
    public float[] params = null;


    public TransitionSpec(int type, int duration, Number... params) {
        this.type = type;
        this.duration = duration;
        if (params.length == 0) {
            return;
        }
        // Keeps at most the first four numbers, in order. A number whose floatValue throws is
        // stored as 0, and with no numbers params stays null.
        int len = params.length > 4 ? 4 : params.length;
        float v = 0;
        this.params = new float[len];
        for (int i = 0; i < len; i++) {
            Number param = params[i];
            if (i < 4) {
                try {
                    v = param.floatValue();
                } catch (Exception e) {
                    v = 0;
                }
                if (this.params == null) {
                    this.params = new float[i + 1];
                } else if (i >= this.params.length) {
                    float[] temp = new float[i + 1];
                    System.arraycopy(this.params, 0, temp, 0, this.params.length);
                    this.params = temp;
                }
                this.params[i] = v;
            }
        }
    }


    public static TransitionSpec parse(JSONObject item, boolean equalPoints) throws JSONException {
        String name = item.getString("type");
        // Seconds to milliseconds, rounded: 1.25 becomes 1250. A missing duration throws
        // JSONException.
        int duration = (int) Math.round(item.getDouble("duration") * 1000);
        switch (name) {
            case "dissolve":
                TransitionSpec dissolve = new TransitionSpec(2, duration);
                dissolve.pause = item.has("pause") ? (int) Math.round(item.getDouble("pause") * 1000) : -1;
                return dissolve;

            case "move":
                // Move params are the reverse sign and then the vertical choice, which
                // MoveTransition.setValues reads as values[0] and values[1].
                return new TransitionSpec(1, duration,
                        item.optInt("reverse", 0),
                        item.optDouble("vertical", 0));

            // Wipe params map to WipeTransition's direction, softEdge and slope; a lineslope of 0
            // ends up as a nearly flat line.
            case "wipe":
                return new TransitionSpec(3, duration,
                        item.optInt("reverse", 0),
                        item.optDouble("smooth", 0),
                        item.optDouble("lineslope", 0));

            case "scroll":
                int[] scrollCommon = parseCommon(item, equalPoints);
                TransitionSpec scroll = new TransitionSpec(4, duration,
                        scrollCommon[0],
                        item.optDouble("vertical", 0));
                scroll.pause = scrollCommon[2];
                scroll.interpolator = scrollCommon[1];
                return scroll;

            // Scale params are reverse, the rotation angle in degrees (720 by default) and the
            // axis choice, where 0 rotates about z.
            case "scale":
                int[] scaleCommon = parseCommon(item, equalPoints);
                TransitionSpec scale = new TransitionSpec(5, duration,
                        scaleCommon[0],
                        item.optInt("rotateA", 720),
                        item.optInt("tdim", 0));
                scale.pause = scaleCommon[2];
                scale.interpolator = scaleCommon[1];
                return scale;

            default:
                throw new JSONException("");
        }
    }


    public static int[] parseCommon(JSONObject item, boolean equalPoints) {
        int reverse = item.optInt("reverse", 0);
        int interpolator = item.optInt("interpolator", -1);
        // The default of -0.001 seconds rounds to -1 ms, the same unset marker used elsewhere.
        int pause = (int) Math.round(item.optDouble("pause", -0.001f) * 1000);
        // Only when a pause is given and equalPoints is false is the direction flipped and
        // interpolator codes 1 and 3 swapped: reverse 0, interpolator 1 and pause 0.5 give {1, 3,
        // 500}.
        if (pause >= 0) {
            if (!equalPoints) {
                reverse = reverse == 0 ? 1 : 0;
                if (interpolator == 1) {
                    interpolator = 3;
                } else if (interpolator == 3) {
                    interpolator = 1;
                }
            }
        }
        // Returned as {reverse, interpolator, pause}, the order parse reads by index.
        return new int[]{reverse, interpolator, pause};
    }


    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so a clone shares the params array with the original.
            return super.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return null;
    }

}
