/*
 * Banner web view whose page is HTML built from the text, with a fixed font face and a translucent
 * background. It runs with no script, a 1800-second refresh and a transparent view background.
 */
package app.banner;

import android.content.Context;
import android.graphics.Color;

import app.layout.DelayedHandler;
import overlay.model.JsonModel;

public final class HtmlBodyRenderer extends BannerView
{
    final static String font ="mistral", backColor = "rgba(253, 52, 19, 0.4)";

    @Override
    public final void onRefreshed()
    {
    }

    @Override
    public final String getUrl()
    {

        // Returns markup, not an address. The font file name is the font name plus .ttf, and the
        // text is inserted unchanged as the body.
        return String.format("<html><head><style type=\"text/css\">@font-face { font-family: \"%s\"; " +
                "src: url(\"%s\"); }</style></head><body style=\"background-color:%s;\">%s</body></html>",
                font, font+".ttf",  backColor, text );

    }
    public HtmlBodyRenderer(Context context, DelayedHandler uiHandler)
    {
        super(context,uiHandler);
        // With script null, no page script is used.
        script=null;
    }

    @Override
    public final void applyLayout(JsonModel jsonModel)
    {
        scalePercent=jsonModel.optInt(100, "scale");

        mobile = false;
        refreshSeconds=1800;

        zoomed = true;
    }

    @Override
    public final void createWebView(int sizeX, int sizeY,  int scale, int[] origin, boolean mobile)
    {
        // Whatever mobile is passed, false is forwarded, so the desktop user agent is chosen.
        super.createWebView(sizeX, sizeY, scale, origin, false);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
