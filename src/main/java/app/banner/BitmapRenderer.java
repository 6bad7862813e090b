package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import ads.AdRequest;
import app.layout.DelayedHandler;
import overlay.model.BoxStyle;
import overlay.model.TextStyle;

public final class BitmapRenderer extends TextRenderer implements Renderable
{

    public BitmapRenderer(Context context, DelayedHandler uiHandler)
    {

    }

    @Override
    public final boolean canRender(boolean html)
    {
        return false;
    }

    @Override
    public final void init(AdRequest ad, boolean fromViewHandler, int icon)
    {

        TextStyle ts = new TextStyle();
        ts.backColor = 0xFFFFFFFF;
        ts.color = 0xFF000000;

        super.loadJson(ad,fromViewHandler,icon,ts);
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
        int w = (int)width, h = (int)height;
        int maxpadding = Math.min(w,h);

        int bottom = Math.round(box.getPaddingBottom()*maxpadding/100),
                top = Math.round(box.getPaddingTop()*maxpadding/100),
                left = Math.round(box.getPaddingLeft()*maxpadding/100),
                right = Math.round(box.getPaddingRight()*maxpadding/100),
                vspace=bottom+top,hspace = right+left,
                maxdim = Math.min(w-vspace,h-hspace);


        Bitmap trackBitmap = obtainBitmap(maxdim+vspace,maxdim+hspace);
        Canvas canvas = new Canvas(trackBitmap);
        box.draw(canvas,p,textStyle,1.0F,true);
        p.setColor(textStyle.color);

        h1.b qrCode = new h1.b(text);
        qrCode.c = maxdim;
        qrCode.d = maxdim;
        qrCode.f = new h1.a_2(textStyle.color, 0);
        Bitmap bit;
        try {
            if (false) {
                throw (h0.b) null;
            }
            i0.b matrix = qrCode.a(qrCode.e);
            h1.a_2 colors = qrCode.f;
            int onColor = colors.a;
            int matrixWidth = matrix.b;
            int matrixHeight = matrix.c;
            // one pixel per module, set modules get the text color
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                int offset = y * matrixWidth;
                for (int x = 0; x < matrixWidth; x++) {
                    int bits = matrix.e[matrix.d * y + x / 32] >>> (x & 0x1f);
                    pixels[offset + x] = (bits & 1) != 0 ? onColor : colors.b;
                }
            }
            bit = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bit.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        } catch (h0.b e) {
            throw new i1.a_2(e);
        }
        canvas.drawBitmap(bit,bottom,left,p);
        bit.recycle();
        return trackBitmap;
    }


}
