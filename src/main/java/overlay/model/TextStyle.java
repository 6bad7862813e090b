package overlay.model;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.json.JSONObject;

/**
 * The "font" object of a text banner: face (a font family name), size (px at scale 1), color and
 * bg (the background colour). Colours are "#RRGGBB", "#AARRGGBB", a colour name or an ARGB
 * number. An absent key keeps the value already held.
 */
public final class TextStyle {
    public String face = null;
    public float size = 32.0f;
    public int color = Color.WHITE;
    public int backColor = Color.TRANSPARENT;

    public TextStyle() {
    }

    public TextStyle(JSONObject font) {
        load(font);
    }

    public void load(JSONObject font) {
        if (font == null) {
            return;
        }
        face = font.optString("face", face);
        size = (float) font.optDouble("size", size);
        color = readColor(font, "color", color);
        backColor = readColor(font, "bg", backColor);
    }

    public TextPaint createPaint(float scale) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(face, Typeface.NORMAL));
        paint.setTextSize(size * scale);
        paint.setColor(color);
        return paint;
    }

    public static int readColor(JSONObject o, String key, int def) {
        Object value = o.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return def;
    }
}
