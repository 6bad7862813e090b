/*
 * WebView base that loads pages, injects the script from getJavaScriptCode plus helper functions
 * on the page object KeenVision, and tracks when the page is ready. configureSettings must run
 * first: it installs the JsBridge and the UrlFilterClient. The client injects the script on page
 * start or finish. The script's completion value, or a later KeenVision.pageReady call, starts
 * ProgressChecker, which polls until the page is laid out and fully loaded, then sets pageReady.
 * Only then does draw paint, and invalidate calls onInvalidated or, once, onLoadRequested. Bridge
 * calls that touch the view go through runBlocking to reach the UI thread.
 */
package app.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.CertificateStore;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScriptWebView extends WebView
{

    /**
     * Used both as the "not laid out" width in ProgressChecker and as the fallback when a
     * WebSettings constant cannot be read.
     */
    public final static int ZERO_CODE=0;

    public static class ChromeClient extends WebChromeClient
    {
        @Override
        public final boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            // Returning true marks each console message as handled, so the default handling is
            // skipped.
            return true;
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Every origin is refused geolocation, and the refusal is not remembered.
            callback.invoke(origin, false, false);

            super.onGeolocationPermissionsShowPrompt(origin, callback);


        }

    }

    public String baseUrl = null;
    /**
     * Set on the UI thread by ProgressChecker and read elsewhere, hence volatile. It gates both
     * draw and the load callbacks in invalidate.
     */
    public volatile boolean pageReady = false;
    /**
     * When true, each invalidate after the page is ready calls onInvalidated instead of
     * onLoadRequested.
     */
    public volatile boolean enableOnInvalidate = false;
    /**
     * Set before the first onLoadRequested, so later invalidations skip that call until something
     * clears it.
     */
    public boolean invalidatePending = false;
    public boolean destroyed = false;
    /**
     * Holds the argument of the last pageReady(int) call, or null after pageReady(); it is handed
     * to onLoadRequested.
     */
    public volatile Integer pendingArg = null;

    public int getTTL()
    {
        return ttlSeconds;
    }

    public void setEnableOnInvalidate(boolean enableOnInvalidate)
    {
        this.enableOnInvalidate = enableOnInvalidate;
    }

    /**
     * Lifetime in seconds, 120 by default, changed from the page through setBrowserTTL.
     */
    public int ttlSeconds = 120;
    public ScriptWebView(Context context)
    {
        super(context);
    }

    public JsBridge jsBridge = null;
    public volatile UrlFilterClient urlFilterClient = null;
    /**
     * Incremented before each postVisualStateCallback so every request carries a new id.
     */
    public long visualStateId=1;
    @Override
    public void setInitialScale(int scale) {
        super.setInitialScale(scale);
        // The parent call still happens on a destroyed view; only the injector update is skipped.
        // For example, scale 150 gives the injector 1.5.
        if(destroyed)
            return;
        clickQueue.scale = (float) scale / 100;

    }

    /**
     * A rule applies when its pattern matches the whole URL, since matches() is used, not find().
     */
    public static final class UrlFilterRule
    {
        public final Pattern urlPattern;
        public final String mimeType;
        public final byte[] body;
        public final boolean intercept;

        public UrlFilterRule(String urlPattern, String mimeType, byte[] body, boolean intercept)
        {
            this.urlPattern = Pattern.compile(urlPattern);
            this.mimeType = mimeType;
            this.body = body;
            this.intercept = intercept;
        }
    }

    /**
     * Receives the taps that page script asks for through clickPos.
     */
    public final TouchInjector clickQueue = new TouchInjector(this);

    public final ProgressChecker progressChecker = new ProgressChecker();

    /**
     * A missing service or a null active network throws and is caught, so the result is false.
     */
    public final boolean isNetworkAvailable()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


            return activeNetwork.isAvailable();
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Subclasses set result and then call super.run. That order matters: the latch is released
     * only after result is written, so the waiting thread sees the value.
     */
    public static class BlockingTask implements Runnable
    {
        public final Object argument;
        public Object result=null;
        public final CountDownLatch latch = new CountDownLatch(1);

        public BlockingTask(Integer arg)
        {
            this.argument = arg;
        }

        @Override
        public void run()
        {
            latch.countDown();
        }
    }

    /**
     * Posts the task to the UI thread and waits up to one second for its result.
     */
    public static Object runBlocking(ScriptWebView el, BlockingTask task)
    {
        try {
            el.post(task);
            if(task.latch.await(1000, TimeUnit.MILLISECONDS))
                return task.result;
        } catch (InterruptedException ignored)
        {
        }
        return null;
    }

    /**
     * Exposed to page script as KeenVision. Its methods are called off the UI thread, so any that
     * read or change the view post work to it.
     */
    public final class JsBridge
    {
        public String storedData = null;

        public JsBridge()
        {
        }

        @JavascriptInterface
        public void clickPos(int x, int y)
        {
            clickQueue.queueTap(x, y, false);
        }

        @JavascriptInterface
        public void clickPos(int x, int y, boolean fromDoubleClick)
        {
            clickQueue.queueTap(x, y, fromDoubleClick);
        }

        @JavascriptInterface
        public int getClickQueueSize()
        {
            // Locks the pending list before reading its size.
            synchronized (clickQueue.pending)
            {
                return clickQueue.pending.size();
            }

        }

        @JavascriptInterface
        public void addUrlFilter(String urlPattern, String mimeType, boolean intercept)
        {
            UrlFilterClient c = urlFilterClient;
            if(c == null)
                return;


            try {
                byte[] data = new byte[0];

                // Any image type is answered with a fixed embedded GIF under type image/gif. Other
                // types get an empty body with the given type.
                if(mimeType.toLowerCase().startsWith("image/"))
                {
                    mimeType = "image/gif";
                    data = Base64.decode("R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==", Base64.DEFAULT);
                }

                // Locked because shouldInterceptRequest walks the same list on another thread.
                synchronized (c.urlFilters)
                {
                    c.urlFilters.add(new UrlFilterRule(urlPattern, mimeType, data, intercept));
                }

            }
            catch (Exception ignored)
            {
            }
        }

        @JavascriptInterface
        public String getServerAddr()
        {
            return "dfdf";
        }

        @JavascriptInterface
        public synchronized void setDataString(String s)
        {
            storedData = s;
        }

        @JavascriptInterface
        public synchronized String getDataString()
        {
            return storedData;
        }

        @JavascriptInterface
        public boolean isNetworkOk()
        {
            Boolean res = (Boolean) runBlocking(ScriptWebView.this, new BlockingTask(null)
            {
                @Override
                public void run()
                {
                    result = isNetworkAvailable();
                    super.run();
                }
            });
            // A timeout (null) reads as no network.
            return res == null ? false : res.booleanValue();

        }

        @JavascriptInterface
        public void setBrowserTTL(final int ttl)
        {
            runBlocking(ScriptWebView.this, new BlockingTask(ttl)
            {
                @Override
                public void run()
                {
                    // The caller waits up to a second for this change to be applied.
                    ScriptWebView.this.ttlSeconds = ttl;
                    super.run();
                }
            });


        }

        @JavascriptInterface
        public int getCacheMode()
        {
            Integer res = (Integer) runBlocking(ScriptWebView.this, new BlockingTask(null)
            {
                @Override
                public void run()
                {
                    result = getSettings().getCacheMode();
                    super.run();
                }
            });
            // -1000 signals that the UI thread did not answer in time; it is not a WebSettings
            // mode.
            return res == null ? -1000 : res.intValue();
        }

        @JavascriptInterface
        public void setCacheMode(final int cacheMode)
        {
            runBlocking(ScriptWebView.this, new BlockingTask(cacheMode)
            {
                @Override
                public void run()
                {
                    ScriptWebView.this.getSettings().setCacheMode(cacheMode);
                    super.run();
                }
            });

        }

        @JavascriptInterface
        public void pageReady()
        {
            // Clears the argument so onLoadRequested later receives null.
            pendingArg = null;
            // Posted rather than run here, because width and progress must be read on the UI
            // thread.
            post(progressChecker);
        }

        @JavascriptInterface
        public void pageReady(int arg)
        {
            pendingArg = arg;
            post(progressChecker);
        }

        @JavascriptInterface
        public void httpGetJson(String url,final String callback )
        {
            (new JsonFetchThread(ScriptWebView.this, url, callback)).start();


        }

        @JavascriptInterface
        public void pressKey(int keyCode)
        {
            // Key events must be dispatched on the UI thread, so the press is posted.
            post(new KeyPressTask(ScriptWebView.this,keyCode));
        }
    }

    /**
     * Reposts itself every 100 ms until both conditions hold. For example, at width 0 or progress
     * 80 it checks again 100 ms later, and it stops once pageReady is set.
     */
    private final class ProgressChecker implements Runnable
    {
        @Override
        public void run()
        {
            // the page counts as ready once it has been laid out and fully loaded
            if(getWidth()!= ZERO_CODE && getProgress()==100)
                pageReady=true;
            else
                postDelayed(this,100);
        }
    }

    /**
     * Configures the settings and user agent, installs the JS bridge
     * and the client handler.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureSettings(boolean prefersMobile)
    {
        // getDir creates the private directory if it does not exist; it holds the geolocation
        // database.
        String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();

        WebSettings contentSettings = getSettings();
        contentSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        contentSettings.setBuiltInZoomControls(true);
        contentSettings.setDisplayZoomControls(false); //no buttons but gestures OK

        contentSettings.setJavaScriptEnabled(true);
        contentSettings.setAllowContentAccess(true);
        contentSettings.setAllowFileAccess(true);
        contentSettings.setDomStorageEnabled(true);
        contentSettings.setDatabaseEnabled(true);
        contentSettings.setGeolocationEnabled(true);
        contentSettings.setGeolocationDatabasePath(databasePath);

        String webUserAgent = contentSettings.getUserAgentString();
        if(prefersMobile) {
            // For a string like "(Linux; Android 10; K) ... Safari/537.36", the match is "Android
            // 10". The first parenthesised group becomes "(Linux; Android 10)" and " Safari"
            // becomes " Mobile Safari". With no match, only the Safari change applies.
            Pattern p= Pattern.compile("Android.*?(?=[;\\)])");
            Matcher m=p.matcher(webUserAgent);
            if (m.find())
                webUserAgent=webUserAgent.replaceFirst("\\(.*?\\)",
                    "(Linux; "+m.group()+")");
            webUserAgent = webUserAgent.replaceFirst(" Safari"," Mobile Safari");
        } else {
            // The first parenthesised group becomes a desktop Linux platform.
            webUserAgent = webUserAgent.replaceFirst("\\(.*?\\)",
                    "(X11; Linux x86_64)");
        }
        contentSettings.setUserAgentString(webUserAgent);

        jsBridge = new JsBridge();

        // The injected helpers add functions to this same KeenVision object.
        addJavascriptInterface(jsBridge, "KeenVision");
        urlFilterClient = new UrlFilterClient();
        // Replaces any earlier client, and with it any filters added through the old one.
        setWebViewClient(urlFilterClient);
        visualStateId++;
        // The callback does nothing when the request completes.
        postVisualStateCallback(visualStateId, new VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
            }
        });


    }


    /**
     * Injecting local JS script into html
     */
    public final class UrlFilterClient extends WebViewClient
    {
        /**
         * Guarded by its own lock; rules are checked in the order they were added.
         */
        public final ArrayList<UrlFilterRule> urlFilters = new ArrayList<>();

        public final void hookPage(WebView webView) {
        }

        /**
         * Injects the helper functions and the page script.
         * Scripts starting with "//onPageStartedLoading" run on page start,
         * all others after the page has finished loading.
         */
        public final void injectScript(boolean atPageStart)
        {
            // With no script, the readiness check runs at once, at both page start and page
            // finish.
            String jsCode = getJavaScriptCode();
            if(jsCode == null)
            {
                progressChecker.run();
                return;
            }

            // A script runs only in the phase its marker selects. A script starting with the
            // marker is skipped when atPageStart is false, and one without the marker is skipped
            // on page start.
            if(jsCode.startsWith("//onPageStartedLoading")!=atPageStart)
                return;

            int[] modeVal = new int[4];
            String[] modeName = new String[] {
                    "LOAD_DEFAULT",
                    "LOAD_CACHE_ELSE_NETWORK",
                    "LOAD_NO_CACHE",
                    "LOAD_CACHE_ONLY"};

            StringBuilder insertedJs = new StringBuilder();

            // Clicks the centre of the element's bounding box. For example, left 10 and right 110
            // give x=60.
            insertedJs.append("\nKeenVision.clickElement = function ( el, doubleClick = false  ) {\n" +
                    "const rect = el.getBoundingClientRect();\n" +
                    "KeenVision.clickPos(" +
                    "( rect.right + rect.left ) / 2, "+
                    "( rect.top + rect.bottom ) / 2, doubleClick);\n" +
                    "}\n");

            // loadData returns the stored JSON parsed, or its argument when parsing fails.
            // saveData stores the value as JSON, or null when it cannot be stringified.
            insertedJs.append(  "KeenVision.loadData=function(n){var t=n;try{t=JSON.parse(KeenVision.getDataString())}catch(n){}return t};KeenVision.saveData=function(n){try{n=JSON.stringify(n)}catch(t){n=null}KeenVision.setDataString(n)};");

            // Reads the four cache-mode constants from WebSettings by reflection and publishes
            // each as KeenVision.<name>. Any constant that cannot be read is left out of the
            // script.
            for(int k=0;k<4;k++)
            {
                try {
                    Field field=WebSettings.class.getField(modeName[k]);

                    modeVal[k] =(int)field.get(null);
                    System.out.println(modeVal[k]);
                    insertedJs.append("KeenVision."+modeName[k]+" = "+modeVal[k]+";\n");
                } catch (NoSuchFieldException e) {
                    modeVal[k] = ZERO_CODE;
                } catch (IllegalAccessException e) {
                    modeVal[k] = ZERO_CODE;
                }
            }

            // The callback gets the script's completion value as a JSON string. If the value is
            // the string "waitPageReady", the readiness check is not started here, and the script
            // must call KeenVision.pageReady itself.
            evaluateJavascript(insertedJs.toString() + jsCode, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    String s = (String)value;

                    if("\"waitPageReady\"".equals(s))
                        return;

                    progressChecker.run();
                }
            });
        }

        /**
         * Injects the scripts that run on page start.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {

            super.onPageStarted(view, url, favicon);
            // A destroyed view gets no script injection on page start.
            if(destroyed)
                return;

            injectScript(true);


        }

        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            if(destroyed)
                return;

            try{
                // Loading stops on any resource error. onLoadFailed runs only when there is no
                // network and the failing request is the page's own URL; a null page URL throws
                // and is caught.
                view.stopLoading();


                if(!isNetworkAvailable()&&view.getUrl().equals(request.getUrl().toString()))
                    onLoadFailed();
            }
            catch(Exception e)
            {
            }

        }
        /**
         * Javascript gets injected after page load.
         */
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            if(destroyed) {
                super.onPageFinished(view,url);
                return;
            }


            // Image blocking is lifted once the page has loaded.
            view.getSettings().setBlockNetworkImage(false);
            hookPage(view);

            super.onPageFinished(view, url);

            injectScript(false);
        }

        /**
         * HTTP authentication requests are ignored.
         */
        @Override
        public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm)
        {
        }

        /**
         * Proceeds on an untrusted certificate only if the certificate store trusts it and it
         * names the host, cancels on every other SSL error.
         */
        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error)
        {
            if(destroyed) {

                return;
            }

            int code = error.getPrimaryError();
            // Every primary error other than an untrusted issuer cancels, and so does an untrusted
            // certificate that also reports a host mismatch.
            if (code != SslError.SSL_UNTRUSTED || error.hasError(SslError.SSL_IDMISMATCH)) {
                handler.cancel();
                return;
            }

            try {
                SslCertificate sslCert = error.getCertificate();
                // The saved state holds the certificate's encoded bytes under "x509-certificate";
                // they are parsed back into an X509Certificate.
                Bundle bundle = SslCertificate.saveState(sslCert);
                byte[] bytes = bundle.getByteArray("x509-certificate");
                if (bytes == null) {
                    throw new CertificateException("Not found");
                }
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                X509Certificate x509 = (X509Certificate) cert;

                CertificateStore cs = CertificateStore.instance;
                synchronized(cs) {
                    // Throws when the store does not trust the certificate, and that leads to
                    // cancel. The store instance is locked during the check.
                    cs.trustManager.checkServerTrusted(new X509Certificate[] {x509}, "ECDH_RSA");
                }
                handler.proceed();
            } catch (Exception e) {
                handler.cancel();
            }
        }


        @Override
        public final void doUpdateVisitedHistory (WebView view, String url, boolean isReload)
        {
            hookPage(view);

            super.doUpdateVisitedHistory(view, url, isReload);
        }


        /**
         * Answers requests matching an intercepting URL filter with the filter's content.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request)
        {
            String url=request.getUrl().toString();
            synchronized (urlFilters)
            {
                for(UrlFilterRule rule:urlFilters)
                {
                    // The first matching rule decides. An intercepting rule returns its own body;
                    // a non-intercepting match ends the search, so the request loads normally even
                    // if a later rule would intercept it.
                    if(rule.urlPattern.matcher(url).matches())
                    {
                        if(rule.intercept)
                        {
                            return new WebResourceResponse(rule.mimeType,"UTF-8",new ByteArrayInputStream(rule.body));
                        }
                        break;
                    }
                }
            }


            return super.shouldInterceptRequest(view, request);
        }



    }

    @Override
    public final void draw(Canvas canvas)
    {
        // Nothing is painted until the page is ready.
        if(pageReady && !destroyed)
                super.draw(canvas);
    }

    @Override
    public final void invalidate()
    {
        if(destroyed)
            return;
        // The parent invalidate runs before the ready check, so redraws are still scheduled while
        // loading.
        super.invalidate();
        if(!pageReady)
            return;
        if(enableOnInvalidate)
        {
            onInvalidated();
            return;
        }
        if(invalidatePending)
            return;
        invalidatePending=true;
        onLoadRequested(pendingArg);

    }
    /**
     * Subclasses supply these; onLoadRequested receives pendingArg, and getJavaScriptCode may
     * return null for no script.
     */
    public abstract void onLoadRequested(Integer arg);
    public abstract void onInvalidated();
    public abstract void onLoadFailed();
    public abstract String getJavaScriptCode();
}
