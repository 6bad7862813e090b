package app.banner;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayDeque;

/**
 * Turns the taps a page asks for (page coordinates) into touch events on its WebView, one queued
 * tap per run on the UI thread. scale is the page's initial scale, page px to view px.
 */
public final class TouchInjector implements Runnable {
    public final ScriptWebView webView;
    public float scale = 1.0f;
    public final ArrayDeque<int[]> pending = new ArrayDeque<>();

    public TouchInjector(ScriptWebView webView) {
        this.webView = webView;
    }

    public void queueTap(int x, int y, boolean doubleClick) {
        synchronized (pending) {
            pending.add(new int[]{x, y, doubleClick ? 2 : 1});
        }
        webView.post(this);
    }

    @Override
    public void run() {
        int[] tap;
        synchronized (pending) {
            tap = pending.poll();
        }
        if (tap == null || webView.destroyed) {
            return;
        }
        float x = tap[0] * scale;
        float y = tap[1] * scale;
        for (int i = 0; i < tap[2]; i++) {
            long time = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
            webView.dispatchTouchEvent(down);
            down.recycle();
            MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
            webView.dispatchTouchEvent(up);
            up.recycle();
        }
    }
}
