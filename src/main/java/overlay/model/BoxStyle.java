package overlay.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextPaint;

import org.json.JSONObject;

/**
 * The "border" object of a banner: the insets left, top, right and bottom between the bitmap's
 * edge and its content, and a frame of the given width in color along the edge. Sizes are px at
 * scale 1, or % of the shorter side where the caller asks for percentages (the QR code).
 */
public final class BoxStyle {
    public float left, top, right, bottom;
    public float width;
    public int color = Color.TRANSPARENT;

    public BoxStyle(JSONObject border) {
        if (border == null) {
            return;
        }
        left = (float) border.optDouble("left", 0);
        top = (float) border.optDouble("top", 0);
        right = (float) border.optDouble("right", 0);
        bottom = (float) border.optDouble("bottom", 0);
        width = (float) border.optDouble("width", 0);
        color = TextStyle.readColor(border, "color", color);
    }

    public float getPaddingLeft() {
        return left;
    }

    public float getPaddingRight() {
        return right;
    }

    public float getPaddingTop() {
        return top;
    }

    public float getPaddingBottom() {
        return bottom;
    }

    /**
     * Replaces the whole bitmap with the style's background colour, then frames it. Leaves the
     * paint's style and stroke width as they were; its colour is the caller's to set again.
     */
    public void draw(Canvas canvas, TextPaint paint, TextStyle style, float scale, boolean percent) {
        canvas.drawColor(style.backColor, PorterDuff.Mode.SRC);
        float stroke = percent ? width * Math.min(canvas.getWidth(), canvas.getHeight()) / 100 : width * scale;
        if (stroke <= 0 || Color.alpha(color) == 0) {
            return;
        }
        Paint.Style oldStyle = paint.getStyle();
        float oldWidth = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawRect(stroke / 2, stroke / 2, canvas.getWidth() - stroke / 2, canvas.getHeight() - stroke / 2, paint);
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldWidth);
    }
}
