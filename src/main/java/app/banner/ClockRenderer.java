/*
 * Draws a live clock: the loaded text is a time format whose <...> tags pass through untouched
 * while the rest is formatted against the synced clock. init must run first to load the format and
 * choose the tick interval; each render then schedules the next tick, until release clears the
 * handler.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;

import app.layout.DelayedHandler;
import clock.ClockSync;
import ads.AdRequest;

import java.util.ArrayList;

public final class ClockRenderer extends TextRenderer implements Renderable {
    public DelayedHandler handler;
    /**
     * Tick period in ms: 1000 when the format contains "ss", else 60000, so minute-only formats
     * redraw once a minute.
     */
    public long intervalMillis = 1000L;

    public ClockRenderer(Context context, DelayedHandler delayedHandler) {
        this.handler = delayedHandler;
    }

    @Override
    public void init(AdRequest adRequest, boolean shrinkToFit, int layoutMode) {
        loadJson(adRequest, shrinkToFit, layoutMode, null);
        String format = text;
        if (format != null) {
            intervalMillis = format.contains("ss") ? 1000L : 60000L;
        }
    }

    /**
     * Requires non-null text. Example: "HH:mm <b>ss</b>" splits into ["HH:mm ", "<b>", "ss",
     * "</b>", ""]; even indices hold text and odd indices hold tags.
     */
    public Bitmap render(float boundsWidth, float boundsHeight) {
        String format = text;
        StringBuilder resultBuilder = new StringBuilder();
        ArrayList<String> segments = new ArrayList<>();
        int formatLen = format.length();
        boolean isTextSegment = true;
        // Splits the format into alternating text and tag segments; only text segments get formatted.
        for (int i = 0; i < formatLen; i++) {
            char c = format.charAt(i);
            if (isTextSegment) {
                if (c == '<') {
                    segments.add(resultBuilder.toString());
                    resultBuilder.setLength(0);
                    isTextSegment = false;
                }
            } else if (c == '>') {
                resultBuilder.append(c);
                segments.add(resultBuilder.toString());
                resultBuilder.setLength(0);
                isTextSegment = true;
                continue;
            }
            resultBuilder.append(c);
        }
        segments.add(resultBuilder.toString());
        resultBuilder.setLength(0);
        // Text segments are joined with tabs and formatted in one call, so they share one
        // timestamp; the -1 split limit keeps trailing empty pieces so indices line up.
        for (int i = 0; i < segments.size(); i += 2) {
            resultBuilder.append(segments.get(i));
            resultBuilder.append("\t");
        }
        String formatted = ClockSync.formatLocal(ClockSync.getUtcTime(), resultBuilder.toString());
        String[] split = formatted.split("\\t", -1);
        int j = 0;
        for (int i = 0; i < segments.size(); i += 2) {
            segments.set(i, split[j++]);
        }
        resultBuilder.setLength(0);
        for (int i = 0; i < segments.size(); i++) {
            resultBuilder.append(segments.get(i));
        }
        String result = resultBuilder.toString();
        Bitmap bitmap = renderText(boundsWidth, boundsHeight, result);
        long localTime = ClockSync.getLocalTime();
        // Delay to the next interval boundary: at local time 12345678 ms with a 1000 ms interval
        // the tick comes in 322 ms.
        handler.scheduleTick(intervalMillis - localTime % intervalMillis);
        return bitmap;
    }

    @Override
    public boolean canRender(boolean wasEnabled) {
        return wasEnabled;
    }

    @Override
    public void release() {
        handler.removeMessages(2020);
        super.release();
        handler = null;
    }
}
