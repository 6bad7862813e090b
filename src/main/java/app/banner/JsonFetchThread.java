package app.banner;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the JSON at url and calls the page's function named callback with it, or with null when
 * the fetch fails or the body is not JSON.
 */
public final class JsonFetchThread extends Thread {
    public final ScriptWebView webView;
    public final String url;
    public final String callback;

    public JsonFetchThread(ScriptWebView webView, String url, String callback) {
        this.webView = webView;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String json = "null";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Parsed and written again, so only a JSON value reaches the page's script.
                Object value = new JSONTokener(out.toString("UTF-8")).nextValue();
                json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final String script = callback + "(" + json + ");";
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (!webView.destroyed) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }
}
