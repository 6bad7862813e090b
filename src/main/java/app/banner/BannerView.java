package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import app.layout.DelayedHandler;
import app.layout.LayerView;
import overlay.model.JsonModel;

/**
 * Web-page banner. con.txt is the page address; con.scale zooms the page to that percentage,
 * con.mobile (not 0) asks for the mobile user agent, con.refresh reloads the page every that many
 * seconds and con.script runs in the page (see ScriptWebView.UrlFilterClient.injectScript). The
 * WebView lives on the UI thread inside the container view; render gives no bitmap.
 */
public class BannerView extends TextRenderer implements Renderable {
    public final Context context;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public String script = null;
    public int scalePercent = 100;
    public boolean mobile = false;
    public int refreshSeconds = 0;
    public boolean zoomed = false;
    public ScriptWebView webView;
    public FrameLayout container;
    public volatile boolean released = false;

    public final Runnable reload = new Runnable() {
        @Override
        public void run() {
            loadPage();
            onRefreshed();
        }
    };

    public BannerView(Context context, DelayedHandler handler) {
        this.context = context;
    }

    @Override
    public void applyLayout(JsonModel jsonModel) {
        zoomed = jsonModel.has("scale");
        scalePercent = jsonModel.optInt(100, "scale");
        mobile = jsonModel.optInt(0, "mobile") != 0;
        refreshSeconds = jsonModel.optInt(0, "refresh");
        script = jsonModel.json.optString("script", null);
    }

    public void onRefreshed() {
    }

    /**
     * The page to load: an address, or else a whole HTML document, loaded as data.
     */
    public String getUrl() {
        return text;
    }

    /**
     * Runs on the UI thread: makes the WebView of sizeX x sizeY px at origin {x, y} in a new
     * container, with the initial scale in % when zoomed.
     */
    public void createWebView(int sizeX, int sizeY, int scale, int[] origin, boolean mobile) {
        webView = new PageView(context);
        webView.configureSettings(mobile);
        webView.setWebChromeClient(new ScriptWebView.ChromeClient());
        webView.baseUrl = "file:///android_asset/";
        if (zoomed) {
            webView.setInitialScale(scale);
        }
        // In the layer's slot, the container marks the slot ready once it is in the window, as
        // the overlay's surface does.
        container = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (getParent() instanceof LayerView) {
                    ((LayerView) getParent()).activateChild(-1);
                }
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeX, sizeY);
        params.leftMargin = origin[0];
        params.topMargin = origin[1];
        container.addView(webView, params);
    }

    /**
     * Loads getUrl() and plans the next reload when refreshSeconds is set. UI thread.
     */
    public final void loadPage() {
        uiHandler.removeCallbacks(reload);
        ready = false;
        String page = getUrl();
        if (page != null) {
            if (URLUtil.isValidUrl(page)) {
                webView.loadUrl(page);
            } else {
                webView.loadDataWithBaseURL(webView.baseUrl, page, "text/html", "UTF-8", null);
            }
        }
        if (refreshSeconds > 0) {
            uiHandler.postDelayed(reload, refreshSeconds * 1000L);
        }
    }

    /**
     * Called on the render thread: the view is made, put in the layer's last slot and loaded on
     * the UI thread.
     */
    @Override
    public void setViewport(final LayerView layerView, final int width, final int height) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                createWebView(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                        height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT, scalePercent, new int[2], mobile);
                container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layerView.attachView(container, -1);
                loadPage();
            }
        });
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public Bitmap render(float boundsWidth, float boundsHeight) {
        return null;
    }

    @Override
    public boolean canRender(boolean wasEnabled) {
        return false;
    }

    @Override
    public void release() {
        released = true;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.removeCallbacks(reload);
                ScriptWebView view = webView;
                if (view != null) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                    view.destroyed = true;
                    view.destroy();
                    webView = null;
                }
            }
        });
        super.release();
    }

    /**
     * The page view: ready once drawn after loading; a load failed for want of network is tried
     * again after the page's TTL.
     */
    public final class PageView extends ScriptWebView {
        public PageView(Context context) {
            super(context);
        }

        @Override
        public void onLoadRequested(Integer arg) {
            ready = true;
        }

        @Override
        public void onInvalidated() {
        }

        @Override
        public void onLoadFailed() {
            uiHandler.removeCallbacks(reload);
            uiHandler.postDelayed(reload, getTTL() * 1000L);
        }

        @Override
        public String getJavaScriptCode() {
            return script;
        }
    }
}
