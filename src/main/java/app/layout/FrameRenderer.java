/*
 * Draws a decoder's bitmap onto a canvas, scaled and positioned by per-axis alignment settings.
 * configure must run first: it stores view size, scale, alpha and alignment from the segment's ad
 * request, releases the old decoder and builds a new one through a registry keyed by the extras
 * "type". drawFrame asks that decoder for a bitmap, scales it, then tiles it or places it with
 * computeBounds, leaving destRect behind. drawToSurface and snapshot both draw through drawFrame,
 * and fetchFrame reads the properties and destRect left by configure and drawing.
 */
package app.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Surface;

import overlay.model.JsonModel;
import app.banner.Renderable;
import app.banner.RendererRegistry;
import app.render.SegmentInfo;
import ads.AdRequest;

public abstract class FrameRenderer {
	public Paint paint;
	public float scaleX;
	public float scaleY;
	public int viewWidth;
	public int viewHeight;
	public int[] alignH;
	public int[] alignV;
	public boolean scaleToFit;
	public PropertyMap frameInfo;
	public Renderable decoder;
	public String mediaType;
	public Rect destRect;
	public int alpha;
	public final Context context;
	public final DelayedHandler handler;
	public final LayerView layerView;
	public final boolean sharedSurface;

	/**
	 * Clears the canvas first. scaledCopy records whether the bitmap is a scaled copy made here; only
	 * such a copy is recycled, never the decoder's own bitmap.
	 */
	public final void drawFrame(Canvas canvas) {
		boolean scaledCopy;
		Bitmap bitmap;
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Renderable dec = this.decoder;
		if (dec != null) {
			// Dividing the canvas size by the view scale gives the size the decoder renders at;
			// e.g. a 1080-wide canvas at scaleX 1.5 asks for 720.
			float unscaledWidth = canvas.getWidth() / this.scaleX;
			float unscaledHeight = canvas.getHeight() / this.scaleY;
			bitmap = dec.render(unscaledWidth, unscaledHeight);
			if (bitmap != null) {
				if (dec.allowsScale(this.scaleToFit)) {
					// The smaller axis ratio keeps the whole bitmap inside the canvas with its
					// aspect ratio; e.g. 400x200 on 800x800 gives min(2, 4) = 2.
					float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
					if (scale != 1.0f) {
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						scaledCopy = true;
					} else {
						scaledCopy = false;
					}
				} else {
					float scale;
					if (dec.canRender(this.scaleToFit)) {
						scale = Math.min(unscaledWidth / bitmap.getWidth(), unscaledHeight / bitmap.getHeight());
					} else {
						scale = 1.0f;
					}
					boolean[] unscaled = new boolean[1];
					int viewWidth = this.viewWidth;
					int viewHeight = this.viewHeight;
					// These are the bitmap's final sizes in canvas pixels, after both the fit
					// scale and the view scale.
					float scaledWidth = this.scaleX * scale * bitmap.getWidth();
					float scaledHeight = this.scaleY * scale * bitmap.getHeight();
					float fw = viewWidth;
					// grow only when the bitmap overflows the view in both directions
					if (scaledWidth > fw) {
						float fh = viewHeight;
						if (scaledHeight > fh) {
							// Taking the larger of two ratios below 1 removes only the smaller
							// overflow, so one axis fits exactly and the other still overflows;
							// e.g. 2000x1500 against a 1000x1000 view gives max(0.5, 0.667), which
							// leaves about 1333x1000.
							scale *= Math.max(fw / scaledWidth, fh / scaledHeight);
						}
					}
					// With no scaling at all the decoder's bitmap is drawn as is, and scaledCopy
					// stays false.
					if (scale == 1.0f && this.scaleX == 1.0f && this.scaleY == 1.0f) {
						unscaled[0] = true;
					} else {
						// View scale and fit scale go into one matrix, so a single createBitmap
						// call yields the final-size copy.
						float totalScaleX = this.scaleX * scale;
						float totalScaleY = this.scaleY * scale;
						Matrix matrix = new Matrix();
						matrix.postScale(totalScaleX, totalScaleY);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					}
					scaledCopy = !unscaled[0];
				}
			} else {
				scaledCopy = false;
			}
		} else {
			scaledCopy = false;
			bitmap = null;
		}
		if (bitmap != null) {
			Paint p = this.paint;
			// configure nulls the paint, so it is rebuilt on the first draw after each configure,
			// taking the alpha and, for mode 4, a shader made from the bitmap of that draw.
			if (p == null) {
				p = new Paint();
				this.paint = p;
				p.setFilterBitmap(true);
				p.setAlpha(this.alpha);
				if (this.alignH[0] == 4) {
					p.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				}
			}
			try {
				int[] alignH = this.alignH;
				// Horizontal mode 4 fills the whole canvas through the repeating shader, and
				// destRect is left unchanged in that case.
				if (alignH[0] == 4) {
					canvas.drawRect(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight(), p);
				} else {
					// Each axis gives a [start, end] pair, and the two pairs form destRect, which
					// fetchFrame later copies.
					int[] horizontalBounds = computeBounds(bitmap.getWidth(), canvas.getWidth(), alignH);
					int[] verticalBounds = computeBounds(bitmap.getHeight(), canvas.getHeight(), this.alignV);
					this.destRect = new Rect(horizontalBounds[0], verticalBounds[0], horizontalBounds[1], verticalBounds[1]);
					canvas.drawBitmap(bitmap, null, this.destRect, p);
				}
			} catch (Exception ignored) {
			}
			if (scaledCopy) {
				bitmap.recycle();
				return;
			}
			return;
		}
		canvas.drawColor(Color.TRANSPARENT);
	}

	/**
	 * Sets the view size and scales even when nothing else happens. The old decoder is always
	 * released, so with no request or a non-positive width, no decoder is left and drawFrame only
	 * clears the canvas.
	 */
	public final void configure(SegmentInfo info, float scaleX, float scaleY, int vw, int vh) {
		this.viewWidth = vw;
		this.viewHeight = vh;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		Renderable newDecoder = null;
		this.paint = null;
		Renderable dec = this.decoder;
		if (dec != null) {
			dec.release();
			this.decoder = null;
		}
		AdRequest ad = info.request;
		if (ad != null && vw > 0) {
			this.mediaType = ad.mediaType;
			this.frameInfo = ad.properties;
			this.alpha = ad.alpha;
			Alignment alignment = ad.alignment;
			if (alignment != null) {
				int[] alignH = alignment.horizontal;
				// A missing axis becomes mode 0 with offset 0, for which computeBounds returns the
				// full clip range.
				if (alignH == null) {
					alignH = new int[2];
				}
				this.alignH = alignH;
				int[] alignV = alignment.vertical;
				if (alignV == null) {
					alignV = new int[2];
				}
				this.alignV = alignV;
				this.scaleToFit = alignment.scaleToFit;
			} else {
				this.alignH = new int[2];
				this.alignV = new int[2];
				this.scaleToFit = false;
			}
			JsonModel model = ad.extras;
			// Without an extras model the type is -1.
			int type = model != null ? model.optInt(-1, "type") : -1;
			try {
				// The registered class is built reflectively through its (Context, DelayedHandler)
				// constructor. A missing entry or any construction failure leaves no decoder.
				Class rendererClass = RendererRegistry.instance.rendererTypes.get(type);
				if (rendererClass != null) {
					newDecoder = (Renderable) rendererClass.getConstructor(Context.class, DelayedHandler.class).newInstance(this.context, this.handler);
				}
			} catch (Exception ignored) {
			}
			this.decoder = newDecoder;
			if (newDecoder != null) {
				newDecoder.setDirty(this.sharedSurface);
				newDecoder.measure(this.alignH, this.alignV);
				// With extras, init gets the request, the scale-to-fit flag and the alpha; without
				// them, resize gets the view size and scales instead.
				if (model != null) {
					newDecoder.init(ad, this.scaleToFit, this.alpha);
				} else {
					newDecoder.resize(ad, this.viewWidth, this.viewHeight, this.scaleX, this.scaleY);
				}
				newDecoder.setViewport(this.layerView, this.viewWidth, this.viewHeight);
			}
		}
	}

	public FrameRenderer(Context context, DelayedHandler handler, LayerView layerView, boolean sharedSurface) {
		this.paint = null;
		this.scaleX = 1.0f;
		this.scaleY = 1.0f;
		this.frameInfo = null;
		this.decoder = null;
		this.mediaType = null;
		this.destRect = null;
		this.alpha = 255;
		this.context = context;
		this.handler = handler;
		this.layerView = layerView;
		this.sharedSurface = sharedSurface;
	}

	// mode 1 places the item at the offset from the start, 2 at the offset from the end, 3 centres it
	public static int[] computeBounds(int itemSize, int clipSize, int[] align) {
		int offset = align[1];
		// The default range is the whole clip. It is kept when the item is larger than the clip or
		// the mode is not 1, 2 or 3, so modes 0 and 4 included.
		int[] minMax = new int[]{0, clipSize};
		if (itemSize <= clipSize) {
			int mode = align[0];
			if (mode != 1) {
				if (mode != 2) {
					if (mode == 3) {
						// Integer halving leaves an odd spare pixel inside the range; e.g. item
						// 101 in clip 200 gives start 49, end 151, a 102-wide range.
						int start = (clipSize - itemSize) / 2;
						int end = clipSize - start;
						minMax[0] = start;
						minMax[1] = end;
					}
				} else {
					// The offset is clamped so the item cannot pass the start edge; e.g. item 100,
					// clip 500, offset 450 clamps to 400, giving the range [0, 100].
					int clamped = Math.min(offset, clipSize - itemSize);
					int d = clipSize - clamped;
					minMax[1] = d;
					int start = d - itemSize;
					minMax[0] = start;
				}
			} else {
				// e.g. item 100, clip 500, offset 450 gives start 400, end 500, so the item ends
				// flush with the clip.
				int start = Math.min(offset, clipSize - itemSize);
				minMax[0] = start;
				int end = start + itemSize;
				minMax[1] = end;
			}
		}
		return minMax;
	}

	/**
	 * Does nothing for an invalid surface. A locked canvas is posted in finally even if drawFrame
	 * throws.
	 */
	public final void drawToSurface(Surface surface) {
		if (!surface.isValid()) {
			return;
		}
		Canvas c = null;
		try {
			c = surface.lockCanvas(null);
			drawFrame(c);
		} catch (Exception ignored) {
		} finally {
			if (c != null) {
				try {
					surface.unlockCanvasAndPost(c);
				} catch (Exception unused) {
				}
			}
		}
	}

	/**
	 * Fills a request from the last configure and draw, then counts down its latch so a waiting
	 * thread resumes. Type 0 gets a copy of the properties. Other types get fullFrame for
	 * horizontal modes 0 and 4, or else a copy of destRect.
	 */
	public final void fetchFrame(final FrameSource.FrameRequest request) {
		PropertyMap frameInfo = this.frameInfo;
		if (frameInfo != null) {
			if (request.type == 0) {
				request.properties = frameInfo.clone();
			} else {
				int horizontalMode = this.alignH[0];
				if (horizontalMode == 4 || horizontalMode == 0) {
					request.fullFrame = true;
				} else {
					Rect rect = this.destRect;
					// the bounds exist only after the first draw, so try again shortly
					if (rect == null) {
						// The request is retried on the handler every 10 ms, and the latch is not
						// counted down until drawFrame has set destRect.
						this.handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								FrameRenderer.this.fetchFrame(request);
							}
						}, 10L);
						return;
					}
					request.bounds = new Rect(rect);
				}
			}
		}
		// This is also reached with no properties, which releases the waiter with nothing filled
		// in.
		request.latch.countDown();
	}

	/**
	 * Draws into a new view-sized ARGB bitmap. Shrink n > 1 scales by 1/2^(n-1); e.g. shrink 3
	 * gives a quarter-size image. If the scaling fails, the full-size bitmap is returned.
	 */
	public final Bitmap snapshot(int shrink) {
		Bitmap b = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
		try {
			drawFrame(new Canvas(b));
			if (shrink > 1) {
				Matrix matrix = new Matrix();
				float scale = 1.0f / (1 << (shrink - 1));
				matrix.postScale(scale, scale);
				Bitmap scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
				b.recycle();
				return scaled;
			}
		} catch (Exception ignored) {
		}
		return b;
	}
}
