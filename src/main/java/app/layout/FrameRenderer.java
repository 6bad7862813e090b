package app.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Surface;

import overlay.model.JsonModel;
import app.banner.Renderable;
import app.banner.RendererRegistry;
import config.AppConfig;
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
	public boolean filtered;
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
	 * Clears the canvas first. b records whether the bitmap is a scaled copy made here; only such
	 * a copy is recycled, never the decoder's own bitmap.
	 */
	public final void drawFrame(Canvas canvas) {
		boolean b;
		canvas.getWidth();
		canvas.getHeight();
		Bitmap bitmap;
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		Renderable dec = this.decoder;
		if (dec != null) {
			// The decoder works in unscaled units: a 1080-wide canvas with scaleX 1.5 asks for
			// width 720.
			float cw2 = ((float) canvas.getWidth()) / this.scaleX;
			float ch2 = ((float) canvas.getHeight()) / this.scaleY;
			bitmap = dec.render(cw2, ch2);
			if (bitmap != null) {
				bitmap.getWidth();
				bitmap.getHeight();
				if (dec.allowsScale(this.filtered)) {
					// Fits the bitmap inside the canvas: a 1000x500 canvas and a 200x200 bitmap
					// give min(5, 2.5) = 2.5.
					float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
					if (scale != 1.0f) {
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						b = true;
					} else {
						b = false;
					}
				} else {
					float scale;
					if (dec.canRender(this.filtered)) {
						scale = Math.min(cw2 / ((float) bitmap.getWidth()), ch2 / ((float) bitmap.getHeight()));
					} else {
						scale = 1.0f;
					}
					boolean[] unscaled = new boolean[1];
					bitmap.getWidth();
					bitmap.getHeight();
					int i = this.viewWidth;
					int i2 = this.viewHeight;
					float f = this.scaleX * scale * bitmap.getWidth();
					float f3 = this.scaleY * scale * bitmap.getHeight();
					float fw = i;
					// grow only when the bitmap overflows the view in both directions
					if (f > fw) {
						float fh = i2;
						if (f3 > fh) {
							// Example: a 100x100 view and a 200x400 scaled bitmap give the factor
							// max(0.5, 0.25) = 0.5, so the result is 100x200.
							scale *= Math.max(fw / f, fh / f3);
						}
					}
					// With no scaling at all the decoder's bitmap is drawn as is, and b stays
					// false.
					if (scale == 1.0f && this.scaleX == 1.0f && this.scaleY == 1.0f) {
						unscaled[0] = true;
					} else {
						float cw4 = this.scaleX * scale;
						float f4 = this.scaleY * scale;
						Matrix matrix2 = new Matrix();
						matrix2.postScale(cw4, f4);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, false);
						bitmap.getWidth();
						bitmap.getHeight();
					}
					b = !unscaled[0];
				}
			} else {
				b = false;
			}
		} else {
			b = false;
			bitmap = null;
		}
		if (bitmap != null) {
			Paint p = this.paint;
			// Alpha and the tiling shader are set only when the paint is created. configure resets
			// paint to null so they are rebuilt.
			if (p == null) {
				p = new Paint();
				this.paint = p;
				p.setFilterBitmap(true);
				p.setAlpha(this.alpha);
				int[] alignH = this.alignH;
				// Horizontal mode 4 tiles the bitmap across the whole canvas.
				if (alignH[0] == 4) {
					p.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				}
			}
			try {
				int[] alignH2 = this.alignH;
				if (alignH2[0] == 4) {
					canvas.drawRect(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight(), p);
				} else {
					int w0 = bitmap.getWidth();
					int h02 = bitmap.getHeight();
					int[] hh = computeBounds(w0, canvas.getWidth(), alignH2);
					int[] vv = computeBounds(h02, canvas.getHeight(), this.alignV);
					// destRect is kept so fetchFrame can report the drawn bounds.
					this.destRect = new Rect(hh[0], vv[0], hh[1], vv[1]);
					canvas.drawBitmap(bitmap, null, this.destRect, p);
				}
			} catch (Exception ignored) {
			}
			if (b) {
				bitmap.recycle();
				return;
			}
			return;
		}
		canvas.drawColor(0);
	}

	/**
	 * Releases the old decoder before building a new one. Without a request, or with vw <= 0, no
	 * decoder is left.
	 */
	public final void configure(SegmentInfo info, float scaleX, float scaleY, int vw, int vh) {
		this.viewWidth = vw;
		this.viewHeight = vh;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		Renderable dec2 = null;
		this.paint = null;
		Renderable dec = this.decoder;
		if (dec != null) {
			dec.release();
			this.decoder = null;
		}
		AdRequest ad = info.request;
		if (ad != null && vw > 0) {
			this.mediaType = ad.mediaType;
			PropertyMap fi = ad.properties;
			this.frameInfo = fi;
			this.alpha = ad.alpha;
			Alignment alignment = ad.alignment;
			if (alignment != null) {
				int[] alignH = alignment.horizontal;
				// A missing axis defaults to {0, 0}, mode 0.
				if (alignH == null) {
					alignH = new int[2];
				}
				this.alignH = alignH;
				int[] alignV = alignment.vertical;
				if (alignV == null) {
					alignV = new int[2];
				}
				this.alignV = alignV;
				this.filtered = alignment.mirrored;
			} else {
				this.alignH = new int[2];
				this.alignV = new int[2];
				this.filtered = false;
			}
			int[] alignH2 = this.alignH;
			int align1H0 = alignH2[0];
			int align1H1 = alignH2[1];
			int[] alignV2 = this.alignV;
			int align1V0 = alignV2[0];
			int align1V1 = alignV2[1];
			JsonModel model = ad.extras;
			int type = model != null ? model.optInt(-1, "type") : -1;
			Context context = this.context;
			DelayedHandler handler = this.handler;
			RendererRegistry reg = RendererRegistry.instance;
			try {
				// The decoder class is chosen by the model's type (-1 without a model) and built
				// reflectively. Any failure leaves decoder null.
				Class rendererClass = reg.rendererTypes.get(type);
				if (rendererClass != null) {
					dec2 = (Renderable) rendererClass.getConstructor(Context.class, DelayedHandler.class).newInstance(context, handler);
				}
			} catch (Exception ignored) {
			}
			this.decoder = dec2;
			if (dec2 != null) {
				dec2.setDirty(this.sharedSurface);
				dec2.measure(this.alignH, this.alignV);
				if (model != null) {
					dec2.init(ad, this.filtered, this.alpha);
				} else {
					dec2.resize(ad, this.viewWidth, this.viewHeight, this.scaleX, this.scaleY);
				}
				dec2.setViewport(this.layerView, this.viewWidth, this.viewHeight);
			}
		}
	}

	public FrameRenderer(Context context, DelayedHandler handler, LayerView layerView, boolean sharedSurface) {
		int level = AppConfig.level;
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
		// Returns {start, end}. An item larger than the clip, or any mode other than 1 to 3, fills
		// the whole clip. The offset is clamped to keep the item inside: clip 100, item 30, mode
		// 1, offset 90 gives min(90, 70) = 70 and {70, 100}. Mode 3 gives {35, 65}.
		int v = align[1];
		int[] minMax = new int[]{0, clipSize};
		if (itemSize <= clipSize) {
			int mode = align[0];
			if (mode != 1) {
				if (mode != 2) {
					if (mode == 3) {
						int d2 = (clipSize - itemSize) / 2;
						int d3 = clipSize - d2;
						minMax[0] = d2;
						minMax[1] = d3;
					}
				} else {
					int v2 = Math.min(v, clipSize - itemSize);
					int d = clipSize - v2;
					minMax[1] = d;
					int d1 = d - itemSize;
					minMax[0] = d1;
				}
			} else {
				int v3 = Math.min(v, clipSize - itemSize);
				minMax[0] = v3;
				int d3 = v3 + itemSize;
				minMax[1] = d3;
			}
		}
		return minMax;
	}

	public final void drawToSurface(Surface surface) {
		if (!surface.isValid()) {
			return;
		}
		Canvas c = null;
		// The canvas is posted even if drawing throws, and all failures are dropped.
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
	 * Counts down the latch once the request is filled. When bounds are not yet known it polls
	 * every 10 ms on the handler instead, so the waiter blocks until the first draw.
	 */
	public final void fetchFrame(final FrameRenderer2.FrameRequest request) {
		PropertyMap pm = this.frameInfo;
		if (pm != null) {
			int i = request.type;
			if (i == 0) {
				request.properties = pm.clone();
			} else {
				int[] align = this.alignH;
				int ah = align[0];
				if (ah == 4 || ah == 0) {
					request.fullFrame = true;
				} else {
					Rect rect = this.destRect;
					// the bounds exist only after the first draw, so try again shortly
					if (rect == null) {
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
		request.latch.countDown();
	}

	public final Bitmap snapshot(int shrink) {
		Bitmap b = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
		try {
			drawFrame(new Canvas(b));
			if (shrink > 1) {
				Matrix matrix = new Matrix();
				// shrink n divides by 2^(n-1): shrink 3 gives 0.25. If anything throws, the
				// unshrunk bitmap is returned.
				float scale = 1.0f / ((float) (1 << (shrink - 1)));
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
