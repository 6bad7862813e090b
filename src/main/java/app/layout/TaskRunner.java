/*
 * Runs layer drawing tasks on a single-thread executor, so submitted tasks execute one at a time
 * in submission order.
 */
package app.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class TaskRunner {
	public final ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * run calls execute and swallows any exception, so a failing task ends quietly instead of
	 * throwing from run.
	 */
	public static abstract class Task implements Runnable {
		public abstract void execute() throws InterruptedException, JSONException;

		/**
		 * Sample n shifts sizes and offsets right by n-1, e.g. sample 2 maps a 400x300 layout at
		 * (40,20) to 200x150 at (20,10). The bitmap is recycled after drawing.
		 */
		public static void drawScaled(Canvas canvas, Bitmap bitmap, ViewGroup.LayoutParams layoutParams, int[] align, int sample) {
			int s = sample - 1;
			int height = layoutParams.height >> s;
			int width = layoutParams.width >> s;
			int x = align[0] >> s;
			int y = align[1] >> s;
			canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(x, y, width + x, height + y), new Paint());
			bitmap.recycle();
		}

		@Override // java.lang.Runnable
		public final void run() {
			try {
				execute();
			} catch (Exception ignored) {
			}
		}
	}
}
