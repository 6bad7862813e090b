/*
 * Shared base for banner text renderers: loadJson pulls the text, font, multiline flag, size and
 * padding box from the request JSON, and renderText lays the text out and draws it into a reused
 * bitmap. Multiline text goes through StaticLayout with a bounded scale search against the target
 * height, while single-line text is measured with font metrics and can be scaled to fit both
 * bounds. loadJson must run before rendering because renderText dereferences fontStyle and
 * spacing.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ViewGroup;

import app.layout.LayerView;
import org.json.JSONException;
import org.json.JSONObject;

import overlay.model.BoxStyle;
import overlay.model.JsonModel;
import overlay.model.TextStyle;
import ads.AdRequest;

public class TextRenderer {
    /**
     * Raw text, which may be HTML in multiline mode; null when the "txt" key is missing.
     */
    public String text = null;
    public TextStyle fontStyle;
    public boolean multiline = false;
    /**
     * Parsed form of the text, cached by layoutText; renderText clears it on every multiline
     * render so changed text is parsed again.
     */
    public Spanned spanned;
    /**
     * Volatile so that isReady sees writes made on other threads.
     */
    public volatile boolean ready = true;
    public Bitmap bitmap = null;
    public boolean shrinkToFit = false;
    public BoxStyle spacing;
    /**
     * Multiline scale carried between renders as the starting point of the next search;
     * single-line rendering neither uses nor changes it.
     */
    public float scale = 1.0f;
    public int width = -1, height = -1, layoutMode;

    public TextRenderer() {
    }

    public void init(AdRequest adRequest, boolean shrinkToFit, int layoutMode) {
        loadJson(adRequest, shrinkToFit, layoutMode, null);
    }

    public void resize(AdRequest adRequest, int pixelWidth, int pixelHeight, float scaleX, float scaleY) {
        // Can be overridden by subclasses if needed
    }

    public void setDirty(boolean isDirty) {
    }

    public void measure(int[] sizeBuffer, int[] positionBuffer) {
    }

    public void setViewport(LayerView layerView, int windowWidth, int windowHeight) {
    }

    public ViewGroup getContainer() {
        return null;
    }

    public boolean allowsScale(boolean wasEnabled) {
        return false;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Without a "con" object, the text, font and size keep their previous values, but spacing,
     * shrinkToFit and layoutMode are reset on every call. A JSON error partway through "con" keeps
     * the fields already set and skips the rest. A given fallbackStyle is reloaded in place and
     * becomes fontStyle, so the caller's object is shared.
     */
    public final void loadJson(AdRequest adRequest, boolean shrinkToFit, int layoutMode, TextStyle fallbackStyle) {
        JSONObject payload = adRequest.extras.json;
        if (adRequest.extras.has("con")) {
            try {
                JSONObject content = payload.getJSONObject("con");
                JsonModel contentModel = new JsonModel(content);
                TextStyle textStyle = fallbackStyle;
                if (textStyle == null) {
                    JSONObject fontSection = null;
                    try {
                        fontSection = content.getJSONObject("font");
                    } catch (Exception ignored) {
                    }
                    textStyle = new TextStyle(fontSection);
                } else {
                    JSONObject fontSection = null;
                    try {
                        fontSection = content.getJSONObject("font");
                    } catch (Exception ignored) {
                    }
                    textStyle.load(fontSection);
                }
                fontStyle = textStyle;
                String txt = null;
                try {
                    txt = contentModel.json.getString("txt");
                } catch (Exception ignored) {
                }
                text = txt;
                // Any nonzero "ml" selects multiline rendering; an absent key means single line.
                multiline = contentModel.optInt(0, "ml") != 0;
                width = contentModel.optInt(-1, "width");
                height = contentModel.optInt(-1, "height");
                applyLayout(contentModel);
            } catch (JSONException ignored) {
            }
        }
        JSONObject border = null;
        try {
            border = payload.getJSONObject("border");
        } catch (Exception ignored) {
        }
        spacing = new BoxStyle(border);
        this.shrinkToFit = shrinkToFit;
        this.layoutMode = layoutMode;
    }

    public void applyLayout(JsonModel jsonModel) {
        // Can be overridden to apply model-specific layout
    }

    /**
     * Lays out the cached spanned text to the available width less horizontal padding, then writes
     * the tight size back: sizeIn_out[0] becomes the widest line plus padding, and sizeIn_out[1]
     * the layout height plus vertical padding. With padding 10 + 10 at scale 1.5 and a width of
     * 300, lines wrap at 270, and a widest line of 200 returns 230.
     */
    public final StaticLayout layoutText(String text, TextPaint textPaint, float[] sizeIn_out, float scale) {
        float margin = (spacing.getPaddingLeft() + spacing.getPaddingRight()) * scale;
        if (spanned == null) {
            // The &shy; entity is swapped for a literal soft hyphen before parsing, so long words
            // can break there.
            String modifiedText = text.replace("&shy;", "\u00AD");
            spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? HtmlUtil.toSpanned(modifiedText)
                    : Html.fromHtml(modifiedText);
        }
        StaticLayout layout = new StaticLayout(
                spanned,
                textPaint,
                Math.round(sizeIn_out[0] - margin),
                Layout.Alignment.ALIGN_NORMAL,
                0.9f,
                0.0f,
                false
        );
        float widestLine = 0.0f;
        for (int i = 0; i < layout.getLineCount(); i++) {
            widestLine = Math.max(widestLine, layout.getLineMax(i));
        }
        sizeIn_out[0] = Math.round(widestLine + margin);
        float layoutHeight = layout.getHeight();
        sizeIn_out[1] = Math.round((spacing.getPaddingBottom() + spacing.getPaddingTop()) * scale + layoutHeight);
        return layout;
    }

    /**
     * Keeps the current bitmap when its size matches and otherwise recycles it; returns null when
     * either dimension is zero or negative.
     */
    public final Bitmap obtainBitmap(int bitmapWidth, int bitmapHeight) {
        Bitmap current = bitmap;
        if (current != null) {
            if (current.getWidth() == bitmapWidth && current.getHeight() == bitmapHeight) {
                // No change
            } else {
                current.recycle();
                current = null;
            }
        }
        if (current == null && bitmapWidth > 0 && bitmapHeight > 0) {
            current = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap = current;
        }
        return current;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final Bitmap renderText(float boundsWidth, float boundsHeight, String text) {
        if (multiline) {
            TextStyle fontStyle = this.fontStyle;
            spanned = null;
            float scale = this.scale;
            TextPaint textPaint = fontStyle.createPaint(scale);
            float[] sizeIn_out = new float[]{boundsWidth, 0.0f};
            StaticLayout layout = layoutText(text, textPaint, sizeIn_out, scale);
            float outW = sizeIn_out[0];
            float outH = sizeIn_out[1];
            // The search runs when shrinkToFit is set, in which case it can also grow the text, or
            // when the first layout is too tall.
            if (this.shrinkToFit || outH > boundsHeight) {
                // Tries up to five scales, keeping the tallest layout that still fits the height.
                int iter = 0;
                int lastCount = 0;
                float bestScale = scale;
                float bestH = 0.0f;
                float bestW = 0.0f;
                StaticLayout bestLayout = null;
                float lowScale = Float.MAX_VALUE;
                while (iter < 5) {
                    // A layout fits if it is within 1 px of the height. The tallest fit wins, and
                    // the loop stops early once a fit lies within 5 px of the bound.
                    if (outH <= boundsHeight + 1.0f) {
                        if (outH > bestH) {
                            bestLayout = layout;
                            bestScale = scale;
                            bestW = outW;
                            bestH = outH;
                        }
                        if (outH + 5 > boundsHeight) {
                            break;
                        }
                    }
                    int lineCount = layout.getLineCount();
                    float ratio = boundsHeight / outH;
                    // Too tall: lowScale remembers the smallest overflowing scale, and once a fit
                    // exists the next try bisects between it and bestScale. Example: a height of
                    // 200 in bounds of 100, with no fit yet, takes the scale from 1.0 to 0.5.
                    if (ratio < 1.0f) {
                        lowScale = Math.min(lowScale, scale);
                        scale = bestLayout != null ? (bestScale + lowScale) / 2.0f : scale * ratio;
                    } else {
                        // Too short: the text grows by a blend of sqrt(ratio) and ratio. The
                        // gentler sqrt gets weight 0.8 when the line count changed since the
                        // previous try, which is always true on the first try because lastCount
                        // starts at 0, and 0.2 otherwise. A step outside the bracket falls back to
                        // bisection.
                        float k1 = lineCount != lastCount ? 0.8f : 0.2f;
                        float k2 = 1.0f - k1;
                        scale *= k1 * ((float) Math.sqrt(ratio)) + k2 * ratio;
                        if (bestLayout != null && lowScale != Float.MAX_VALUE && (scale <= bestScale || scale >= lowScale)) {
                            scale = (bestScale + lowScale) / 2.0f;
                        }
                    }
                    textPaint = fontStyle.createPaint(scale);
                    sizeIn_out[0] = boundsWidth;
                    layout = layoutText(text, textPaint, sizeIn_out, scale);
                    float newW = sizeIn_out[0];
                    float newH = sizeIn_out[1];
                    iter++;
                    outW = newW;
                    lastCount = lineCount;
                    outH = newH;
                }
                // If nothing fit in five tries, the last layout is kept and the bitmap below clips
                // it to the bounds.
                if (bestLayout != null) {
                    layout = bestLayout;
                    scale = bestScale;
                    outW = bestW;
                    outH = bestH;
                }
            }
            int width = (int) Math.min(outW, boundsWidth);
            int height = (int) Math.min(outH, boundsHeight);
            // A zero width takes the height's value, since obtainBitmap returns null for a zero
            // dimension.
            Bitmap bitmap = obtainBitmap(width == 0 ? height : width, height);
            if (bitmap == null) {
                return null;
            }
            // Stored only after a bitmap exists, so a failed render leaves the next search's
            // starting scale unchanged.
            this.scale = scale;
            Canvas canvas = new Canvas(bitmap);
            // The box is drawn first so the text lands on top of it, offset by the scaled top-left
            // padding.
            spacing.draw(canvas, textPaint, fontStyle, scale, false);
            textPaint.setColor(fontStyle.color);
            canvas.save();
            canvas.translate(spacing.getPaddingLeft() * scale, spacing.getPaddingTop() * scale);
            layout.draw(canvas);
            canvas.restore();
            return bitmap;
        } else {
            float scaleSize = 1.0f;
            TextStyle fontStyle = this.fontStyle;
            TextPaint textPaint = fontStyle.createPaint(scaleSize);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float horizontalPadding = spacing.getPaddingLeft() + spacing.getPaddingRight();
            float width = textPaint.measureText(text) + scaleSize * horizontalPadding;
            float height = fontMetrics.descent - fontMetrics.ascent + scaleSize * (spacing.getPaddingTop() + spacing.getPaddingBottom());
            // The first factor is the smaller of the two fit ratios and may exceed 1, so
            // shrinkToFit also enlarges: 100x20 in 200x50 gives min(2.0, 2.5) = 2.0. Each retry
            // multiplies by a ratio taken against the size plus 1 px, which forces a strict shrink
            // until both sides are within 1 px of the bounds.
            if (shrinkToFit) {
                float scaleFactor = Math.min(boundsWidth / width, boundsHeight / height);
                if (scaleFactor != scaleSize) {
                    do {
                        scaleSize = scaleFactor;
                        textPaint = fontStyle.createPaint(scaleSize);
                        fontMetrics = textPaint.getFontMetrics();
                        width = textPaint.measureText(text) + horizontalPadding * scaleSize;
                        height = fontMetrics.descent - fontMetrics.ascent + (spacing.getPaddingTop() + spacing.getPaddingBottom()) * scaleSize;
                        if (width < boundsWidth + 1.0f && height < boundsHeight + 1.0f) {
                            break;
                        }
                        scaleFactor *= Math.min(boundsWidth / (width + 1.0f), boundsHeight / (height + 1.0f));
                    } while (true);
                }
            }
            // Without shrinkToFit, an oversized line is clipped to the bounds.
            Bitmap b = obtainBitmap((int) Math.min(width, boundsWidth), (int) Math.min(height, boundsHeight));
            if (b == null) {
                return null;
            }
            Canvas canvas = new Canvas(b);
            spacing.draw(canvas, textPaint, fontStyle, scaleSize, false);
            textPaint.setColor(fontStyle.color);
            // SRC mode writes the text colour, alpha included, over the box pixels instead of
            // blending with them.
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // The baseline sits at the ascent depth plus the scaled top padding, floored to whole
            // pixels.
            canvas.drawText(text, spacing.getPaddingLeft() * scaleSize, (int) Math.floor((-fontMetrics.ascent) + spacing.getPaddingTop() * scaleSize), textPaint);
            return b;
        }
    }

    public void release() {
        Bitmap b = bitmap;
        if (b != null) {
            b.recycle();
            bitmap = null;
        }
    }
}
