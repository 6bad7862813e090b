/*
 * Renders the banner text as a QR code on a bitmap. init gives the parent's loadJson a
 * black-on-white TextStyle as the starting style. render then works from the loaded fontStyle,
 * spacing and text. It takes padding as a percentage of the shorter side and draws the box onto a
 * bitmap from obtainBitmap. Finally it encodes the text with ZXing and draws the code inside the
 * padding.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import ads.AdRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import app.layout.DelayedHandler;
import overlay.model.BoxStyle;
import overlay.model.TextStyle;

public final class BitmapRenderer extends TextRenderer implements Renderable
{

    /**
     * Neither argument is stored or passed on; the implicit no-argument parent constructor runs.
     */
    public BitmapRenderer(Context context, DelayedHandler uiHandler)
    {

    }

    @Override
    public final boolean canRender(boolean wasEnabled)
    {
        // Returns false whatever wasEnabled is.
        return false;
    }

    @Override
    public final void init(AdRequest adRequest, boolean shrinkToFit, int layoutMode)
    {

        // The style handed to loadJson starts as black text on a white background.
        TextStyle ts = new TextStyle();
        ts.backColor = Color.WHITE;
        ts.color = Color.BLACK;

        super.loadJson(adRequest,shrinkToFit,layoutMode,ts);
    }

    /**
     * Draws the box and the text as a QR code inside the box padding.
     */
    @Override
    public final Bitmap render(float width, float height)
    {
        TextStyle textStyle = fontStyle;
        TextPaint p = textStyle.createPaint(1.0F);

        BoxStyle box = spacing;
        // The casts truncate, so a width of 300.9 becomes 300.
        int w = (int)width, h = (int)height;
        int shorterSide = Math.min(w,h);

        // Each padding is a percentage of the shorter side. For example, w=400, h=300 and 10 on
        // every side give 30 each, hspace=vspace=60 and maxdim=min(340,240)=240, so the bitmap is
        // 300x300.
        int left = Math.round(box.getPaddingLeft()*shorterSide/100),
                right = Math.round(box.getPaddingRight()*shorterSide/100),
                top = Math.round(box.getPaddingTop()*shorterSide/100),
                bottom = Math.round(box.getPaddingBottom()*shorterSide/100),
                hspace=left+right,vspace = bottom+top,
                maxdim = Math.min(w-hspace,h-vspace);


        // The bitmap is the square code plus padding, so it can be smaller than width by height.
        Bitmap trackBitmap = obtainBitmap(maxdim+hspace,maxdim+vspace);
        Canvas canvas = new Canvas(trackBitmap);
        // The box is drawn first so the code lands on top of it.
        box.draw(canvas,p,textStyle,1.0F,true);
        p.setColor(textStyle.color);

        Bitmap bit;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, maxdim, maxdim);
            int onColor = textStyle.color;
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            // one pixel per matrix cell, set cells get the text color
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                int offset = y * matrixWidth;
                for (int x = 0; x < matrixWidth; x++) {
                    // Unset cells stay transparent so the box background shows through.
                    pixels[offset + x] = matrix.get(x, y) ? onColor : Color.TRANSPARENT;
                }
            }
            bit = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bit.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        } catch (WriterException e) {
            // An encoding failure is rethrown unchecked, so render never returns a partial bitmap.
            throw new IllegalArgumentException(e);
        }
        // Drawing at left/top places the code inside the padding.
        canvas.drawBitmap(bit,left,top,p);
        bit.recycle();
        return trackBitmap;
    }


}
