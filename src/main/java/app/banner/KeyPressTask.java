/*
 * Sends one key press, an ACTION_DOWN then an ACTION_UP event for keyCode, to a web view; the
 * bridge's pressKey posts it to the UI thread.
 */
package app.banner;

import android.view.KeyEvent;
import android.webkit.WebView;

public final class KeyPressTask implements Runnable
{

    public final WebView webView;
    public final int keyCode;


    public KeyPressTask(ScriptWebView webView, int keyCode)
    {
        this.webView = webView;
        this.keyCode = keyCode;
    }

    @Override
    public final void run()
    {
        // A null web view makes the task do nothing.
        if(webView == null)
            return;
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));


    }
}
