/*
 * Renders video frames that arrive through a ring of three SurfaceTextures to a GLSurfaceView, and
 * animates each switch from one slot to the next with a Transition. A producer calls queueFrame to
 * mark a slot pending. onDrawFrame promotes that slot once its present time has passed and a
 * buffer has arrived, and advanceFrame then picks the transition, interpolator and projection.
 * Slot indices are guarded by the FrameRing monitor and transition state by the renderer monitor;
 * onDrawFrame and queueFrame take the ring lock before the renderer lock. Finished frames are
 * reported to the listener, and capture requests are filled from the framebuffer after drawing.
 */
package app.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Surface;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.keenvision.player.R;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import graphics.CachedTexture;
import graphics.ShaderProgram;
import graphics.TextureCache;
import app.render.mesh.TexturedMesh;
import app.render.VideoSurfaceView;
import transition.Transition;
import transition.TransitionCache;
import transition.TransitionSpec;

public class VideoRenderer implements GLSurfaceView.Renderer
{
	//
	// Constant
	//

	public static final int UNSET = 0;


	//
	// Inner Class
	//

	public static final class SourceState
	{
		/**
		 * Name set by setSourceName and waiting for commitSource; current is the name captureFrame
		 * reports. Both are guarded by this object's monitor.
		 */
		public String       pending = null;
		public String       current = null;
		public final synchronized String getCurrent() { return current; }
	}

	/**
	 * Raw framebuffer read-back: width and height are the full surface size, and shift is the log2
	 * step used to subsample it, so shift 1 keeps every second row and column.
	 */
	public static final class PixelData
	{
		public int[]         pixels;
		public final int     width;
		public final int     height;
		public final int     shift;

		public PixelData(int width, int height, int shift, int[] pixels)
		{
			this.pixels = pixels;
			this.width = width;
			this.height = height;
			this.shift = shift;
		}
	}

	/**
	 * Filled by captureFrame from captureRequests; the latch is counted down after pixels,
	 * sourceName and last are set, and last is true only for the final request serviced in that
	 * frame.
	 */
	public static final class CaptureRequest
	{
		public final CountDownLatch latch;
		public       String     sourceName;
		public       Bitmap     bitmap = null;
		public       PixelData  pixels = null;
		public       boolean    last;

		/**
		 * Converts the read-back into an ARGB_8888 bitmap when pixels are present, and otherwise
		 * returns the bitmap field; it yields null if the pixel array was already dropped. Example
		 * with shift 1 on a read 1080 wide and 1920 high: the output is 540x960, and output pixel
		 * (x, y) comes from source column 2x of source row 2y.
		 */
		public final Bitmap getBitmap()
		{
			final PixelData d = pixels;
			if (d != null)
			{
				Bitmap result = null;
				final int[] p = d.pixels;
				if (p != null)
				{
					final int h = d.height >> d.shift, w = d.width >> d.shift;
					final int[] out = new int[w * h];

					try
					{
						//Flip rows vertically and swap the red and blue channels.
						for (int y = 0; y < h; ++y)
						{
							// Source rows are stepped by 1 << shift; glReadPixels stores the
							// bottom row first, so row y lands at output row h - y - 1.
							final int rowStart = ((y << d.shift) * d.width);
							final int rowTarget = (h - y - 1) * w;

							for (int x = 0; x < w; ++x)
							{
								final int pixel = p[rowStart + (x << d.shift)];
								// Example: 0xFF112233 keeps 0xFF002200, moves 0x33 up to 0x330000
								// and 0x11 down to the low byte, giving 0xFF332211.
								out[rowTarget + x] = ((pixel) & 0xFF00FF00) | ((pixel << 16) & 0xFF0000) | ((pixel >> 16) & 0xFF);
							}
						}

						//NOTE: Explicitly free one-shot memory ASAP.
						d.pixels = null;

						result = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
					}
					catch (GLException ignore) {}
				}
				return result;
			}
			return bitmap;
		}

		public CaptureRequest(CountDownLatch latch) { this.latch = latch; }
	}

	/**
	 * Slot bookkeeping guarded by this object's monitor: currentIndex is the slot on screen,
	 * previousIndex the slot being transitioned away from, and pendingIndex a queued slot not yet
	 * promoted, with -1 meaning none. Each index has a matching counter from queueFrame, where 0
	 * means none.
	 */
	public final class FrameRing
	{
		public final int              capacity;
		public final SurfaceTexture[] textures;
		public final Surface[]        surfaces;
		/**
		 * Per-slot count of buffers that arrived but are not yet latched; it is atomic because
		 * TextureFrameListener increments it without the ring lock.
		 */
		public final AtomicIntegerArray frameCounters;

		public int     currentIndex  = -1;
		public int     currentCounter = 0;
		public int     previousIndex = -1;
		public int     previousCounter = 0;
		public int     pendingIndex = -1;
		public int     pendingCounter = 0;
		public int     counter = 0;
		/**
		 * Uptime in milliseconds before which onDrawFrame will not promote the pending slot.
		 */
		public long    presentTime;

		/**
		 * Reads the outer bufferCount, so the renderer constructor must set bufferCount before it
		 * creates the ring.
		 */
		public FrameRing()
		{
			capacity = bufferCount;
			textures = new SurfaceTexture[capacity];
			surfaces = new Surface[capacity];
			frameCounters = new AtomicIntegerArray(bufferCount);

			int i;
			for (i = frameCounters.length() - 1; i >= 0; --i)
				frameCounters.set(i, 0);
		}

		/**
		 * Snapshot of the current, previous and pending slots, taken under the ring lock so
		 * onDrawFrame can use it after releasing the lock.
		 */
		public final synchronized int[] getIndices()
		{
			return new int[] { currentIndex, previousIndex, pendingIndex };
		}

		public final synchronized int getPreviousCounter()
		{
			return previousCounter;
		}

		public final synchronized void clearPrevious()
		{
			previousIndex = -1;
			previousCounter = 0;
		}

		/**
		 * Calls updateTexImage once per counted arrival for the slot and refreshes its transform
		 * matrix each time. getAndSet resets the count in one atomic step, so arrivals counted
		 * after it wait for the next call. A negative index or a zero count does nothing.
		 */
		public final void updateTexture(int index)
		{
			if (index >= 0)
			{
				//Latch every frame that arrived since the last update.
				for (int i = frameCounters.getAndSet(index, 0) - 1; i >= 0; --i)
				{
					final SurfaceTexture t = textures[index];

					t.updateTexImage();
					t.getTransformMatrix(frameMatrices[index]);
				}
			}
		}

		/**
		 * Releases each slot's Surface and SurfaceTexture and clears the three indices; the frame
		 * counters are left as they are.
		 */
		public static void release(FrameRing ring)
		{
			synchronized (ring)
			{
				int i;
				final SurfaceTexture[] t = ring.textures;

				for (i = 0; i < ring.capacity; ++i)
				{
					final Surface surface = ring.surfaces[i];
					if (surface != null)
					{
						surface.release();
						ring.surfaces[i] = null;
					}

					if (t[i] != null && !t[i].isReleased())
					{
						t[i].setOnFrameAvailableListener(null);
						t[i].release();
						t[i] = null;
					}
				}

				ring.currentIndex = -1;
				ring.previousIndex = -1;
				ring.pendingIndex = -1;
			}
		}

		/**
		 * Reaches the enclosing renderer from code that holds only the ring.
		 */
		private VideoRenderer owner() { return VideoRenderer.this; }
	}


	//
	// Interface
	//

	public interface FrameListener
	{ }

	//
	// Field (Init)
	//

	public Context              context;
	public FrameListener        listener;

	/**
	 * Fixed at 3 by the constructor; it sizes textureIds, frameMatrices, scaleFactors and the
	 * ring.
	 */
	public final int            bufferCount;
	/**
	 * GL texture names, one per slot; a zero first entry means none are allocated.
	 */
	public final int[]          textureIds;
	public FrameRing            frames;
	public TextureCache         textureCache;
	public TransitionCache      transitionCache;

	//
	// Field
	//

	//For animations.
	public int                        duration = 0;
	/**
	 * Eases transition progress; interpolatorKind records the mode it was built for, so
	 * advanceFrame rebuilds it only when the mode changes.
	 */
	public BaseInterpolator           interpolator;
	public int                        interpolatorKind;

	/**
	 * Uptime when the running transition started; 0 means none is running, and onDrawFrame then
	 * treats progress as complete.
	 */
	public long                       startTime = 0L;

	public Transition                 currentAnimation = null;
	/**
	 * idle is false while a transition runs; midpointDone becomes true once that transition's
	 * source is committed, either at half progress or at the end.
	 */
	public boolean                    idle = true;
	public boolean                    midpointDone = true;

	public final SourceState          state = new SourceState();

	public Transition                 nextAnimation = null;
	/**
	 * Spec used to rebuild nextAnimation whenever hasPending is set, including after a new GL
	 * context.
	 */
	public TransitionSpec             pendingSource = null;
	public boolean                    hasPending = false;

	/**
	 * One-shot specs: advanceFrame uses primary before secondary and then moves tertiary into
	 * secondary. queueFrame clears primary when it promotes a frame early.
	 */
	public TransitionSpec             primarySource = null;
	public TransitionSpec             secondarySource = null;
	public TransitionSpec             tertiarySource = null;

	/**
	 * Per slot, {scaleX, scaleY} from updateProjection, or null when no scaling is needed.
	 */
	public final float[][]            scaleFactors;
	public final float[][]            frameMatrices;
	/**
	 * Slot and counter of the outgoing frame from the last advanceFrame; they are reported as done
	 * if a new transition starts before the old one finishes.
	 */
	public int                        lastPreviousIndex = UNSET, lastPreviousCounter = UNSET;
	/**
	 * Volatile so a request set on another thread is seen by onDrawFrame; a sampleSize of 1
	 * captures at full size, and each step up doubles the stride.
	 */
	public volatile boolean           captureRequested = false;
	public volatile int               sampleSize = 1;
	public final List<CaptureRequest> captureRequests
		= Collections.synchronizedList(new ArrayList<CaptureRequest>());

	//OpenGL
	public ShaderProgram              program;
	public TexturedMesh               quad;
	/**
	 * Starts at -1; updateProjection skips scaling while either height is not positive.
	 */
	public int                        videoWidth = -1;
	public int                        videoHeight = -1;
	public int                        surfaceWidth = -1;
	public int                        surfaceHeight = -1;

	//Projection
	public final float[]              projection = new float[16];

	/**
	 * Raises the GL thread priority once, on the first onSurfaceCreated; needsTextures tells the
	 * next onSurfaceChanged to allocate textures.
	 */
	public boolean priorityPending = true;
	public boolean needsTextures = true;

	//
	// Method (Init)
	//

	public VideoRenderer(Context context, FrameListener listener)
	{
		this.context = context;
		// Must be set before new FrameRing(), which reads it.
		this.bufferCount = 3;
		this.listener = listener;

		//NOTE: Pool of texture IDs, allocated on the rendering thread.
		this.textureIds = new int[bufferCount];

		//NOTE: Actual frame object.
		this.frames = new FrameRing();

		//Initial frame transform and scale factor allocations.
		this.frameMatrices = new float[bufferCount][16];
		this.scaleFactors = new float[bufferCount][2];

		this.textureCache = new TextureCache(context);
		this.transitionCache = new TransitionCache();

		//Initial interpolator setup.
		this.interpolator = new AccelerateInterpolator();
		// Kind 1 is the AccelerateInterpolator case in advanceFrame's mode switch.
		this.interpolatorKind = 1;
	}


	//
	// Method (Logic)
	//

	public final synchronized void clearPrimarySource()
	{
		primarySource = null;
	}

	/**
	 * Builds a projection that fits the video's aspect ratio into the surface by shrinking one
	 * axis, and stores that scale for the slot when scaleIndex is not negative. Example: a
	 * 1080x1920 surface (ratio 0.5625) with a 1920x1080 video (ratio 1.778) differs by far more
	 * than 2 percent and the surface is narrower, so scaleY = (1080 / 1.778) / 1920 ≈ 0.316 and
	 * scaleX stays 1.
	 */
	public final void updateProjection(int scaleIndex)
	{
		final float[] m = projection;
		Matrix.setIdentityM(m, 0);

		float scaleX = 1, scaleY = 1;
		final int sh = surfaceHeight, vh = videoHeight;
		if (sh > 0 && vh > 0)
		{
			final float sr = (float) surfaceWidth / sh;
			final float vr = (float) videoWidth / vh;

			//Only update the scale if the deviation is outside some threshold.
			if (Math.abs(1f - (sr / vr)) > 0.02f)
			{
				if (sr > vr)
				{
					// The surface is wider than the video, so x shrinks to the video's width at
					// full height.
					scaleX = (sh * vr) / surfaceWidth;
				}
				else
				{
					scaleY = (surfaceWidth / vr) / sh;
				}
			}
		}

		final float[][] s = scaleFactors;
		if (scaleX != 1 || scaleY != 1)
		{
			if (scaleIndex >= 0) s[scaleIndex] = new float[] { scaleX, scaleY };
			Matrix.scaleM(m, 0, scaleX, scaleY, 1);
		}
		else if (scaleIndex >= 0) s[scaleIndex] = null;
	}

	//
	// Method (Util)
	//

	public final void setVideoSize(int width, int height, boolean update)
	{
		// With update set, recomputes the projection for the slot on screen under the ring lock; a
		// negative current slot updates the projection without storing a scale.
		videoWidth = width;
		videoHeight = height;

		if (update)
		{
			final FrameRing f = frames;
			synchronized (f)
			{
				f.owner().updateProjection(f.currentIndex);
			}
		}
	}

	public final CachedTexture getCachedProgram(int vertexRawId, int fragmentRawId, String className)
	{
		// Looks up a cached entry keyed by the shader resource ids and the class name.
		final TextureCache c = textureCache;
		final TextureCache.CacheKey k = new TextureCache.CacheKey();
		k.className = className;
		k.vertexRawId = vertexRawId;
		k.fragmentRawId = fragmentRawId;

		return c.get(k);
	}

	public final Surface createSurface(int index)
	{
		// Returns a Surface a producer can render into for the slot. It returns null when the
		// renderer is released, the index is outside the ring, or the slot has no SurfaceTexture
		// yet because onSurfaceChanged has not run.
		final FrameRing f = frames;
		Surface surface = null;
		if (f != null)
		{
			synchronized (f)
			{
				final SurfaceTexture[] t = f.textures;
				if (index >= 0 && index < t.length)
				{
					//Replace any previous surface for this slot.
					final Surface[] s = f.surfaces;
					final Surface old = s[index];
					if (old != null) old.release();

					final SurfaceTexture texture = t[index];
					if (texture != null)
					{
						surface = new Surface(texture);
						s[index] = surface;
					}
				}
			}
		}
		return surface;
	}

	public final void setSourceName(String sourceName)
	{
		// A null name clears the current name at once; any other name waits for commitSource.
		final SourceState s = state;
		synchronized (s)
		{
			s.pending = sourceName;
			if (sourceName == null) s.current = null;
		}
	}

	public void commitSource()
	{
		// Called when a transition reaches its midpoint or ends, or when a frame switches with no
		// transition.
		final SourceState s = state;
		synchronized (s) { s.current = s.pending; }
	}

	public final void captureFrame(GL10 gl)
	{
		// Read from the GL thread: reads the whole surface and hands the same PixelData and source
		// name to every waiting request, releasing each latch. Subsampling is left to getBitmap
		// through shift, so a sampleSize of 2 gives shift 1. The flag is cleared first, so no
		// further capture happens until a new request sets it again.
		captureRequested = false;

		//Capture current source name before more frames update state.
		final String sourceName = state.getCurrent();
		final int sample = sampleSize;
		final int h = surfaceHeight, w = surfaceWidth;

		//Create final array
		final int[] a = new int[w * h];
		final IntBuffer b = IntBuffer.wrap(a);
		PixelData p = null;

		try
		{
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, b);
			p = new PixelData(w, h, sample - 1, a);
		}
		catch (GLException ignore) {}

		synchronized (captureRequests)
		{
			final List<CaptureRequest> r = captureRequests;

			for (Iterator<CaptureRequest> i = r.iterator(); i.hasNext();)
			{
				final CaptureRequest q = i.next();

				//NOTE: Null on error.
				q.pixels = p;
				q.sourceName = sourceName;
				q.last = !i.hasNext();

				final CountDownLatch l = q.latch;
				if (l != null) l.countDown();
			}

			//All requests for *this* frame have now been serviced...
			r.clear();
		}
	}

	public final void release()
	{
		// Detaches the ring and the caches, so later queueFrame and createSurface calls see a null
		// ring and do nothing.
		final FrameRing f;
		synchronized (this)
		{
			//Detach ...
			f = frames;
			frames = null;

			textureCache.evictAll();
			transitionCache.evictAll();

			textureCache = null;
			transitionCache = null;
			listener = null;
			startTime = 0;
			context = null;
		}

		//Release ring, outside the renderer lock: the GL thread takes the ring lock first and then
		// this one (onDrawFrame, queueFrame).
		FrameRing.release(f);
	}

	public final int queueFrame(int pendingIndex, long pendingTime)
	{
		// Marks a slot as pending and returns the nonzero counter assigned to it. If a frame was
		// already pending, that frame is promoted to current at once without waiting, the old
		// previous slot's unlatched count is discarded, and the primary transition source is
		// dropped. Because bufferCount is 3, the new frame is not shown before pendingTime + 300
		// ms.
		int result = 0;
		final FrameRing f = frames;
		if (f != null)
		{
			synchronized (f)
			{
				final int c;

				//If unrendered frames exist...
				if ((c = f.pendingIndex) >= 0)
				{
					f.owner().clearPrimarySource();

					//Drop rendering frames in the background.
					int i;
					if ((i = f.previousIndex) >= 0) f.frameCounters.set(i, 0);

					f.previousIndex = f.currentIndex;
					f.previousCounter = f.currentCounter;
					f.currentIndex = c;
					f.currentCounter = f.pendingCounter;
				}

				f.presentTime = (pendingTime) + (f.owner().bufferCount > 2 ? 300 : 0);
				// Counts the slot as holding a frame, which lets onDrawFrame promote it before the
				// listener reports; updateTexture also latches once for this count.
				f.frameCounters.incrementAndGet(pendingIndex);
				f.pendingIndex = pendingIndex;

				//Counter values skip zero.
				result = f.counter + 1;
				// Example: once counter reaches -1 through overflow, result is 0 and is bumped to
				// 1.
				f.pendingCounter = (f.counter = result != 0 ? result : ++result);
			}
		}

		return result;
	}

	public static void advanceFrame(VideoRenderer renderer, long time, int index, int previous, int counter)
	{
		// Starts the switch to a new current slot. It picks a Transition, reports the outgoing
		// frame of a still-running transition as done, and refreshes the projection for the new
		// slot. It then either starts the transition at time or, when the length is zero, switches
		// at once. It runs under the renderer lock and is called from onDrawFrame while the ring
		// lock is held.
		synchronized (renderer)
		{
			final TransitionCache l = renderer.transitionCache;

			//Queued transition sources take priority over the default one.
			final TransitionSpec p;
			final TransitionSpec s;
			if ((p = renderer.primarySource) != null)
			{
				renderer.currentAnimation = l.createTransition(true, p);
				renderer.primarySource = null;
			}
			else if ((s = renderer.secondarySource) != null)
			{
				renderer.currentAnimation = l.createTransition(true, s);
				renderer.secondarySource = null;
			}
			else
			{
				if (renderer.hasPending)
				{
					renderer.nextAnimation = l.createTransition(false, renderer.pendingSource);
					renderer.hasPending = false;
				}
				renderer.currentAnimation = renderer.nextAnimation;
			}

			// A tertiary source becomes secondary here and is used by the next call, unless a
			// primary source is set first.
			renderer.secondarySource = renderer.tertiarySource;
			renderer.tertiarySource = null;

			final Transition t = renderer.currentAnimation;
			int length = t != null ? t.getDuration() : 0;
			renderer.duration = length;

			//If this isn't the first frame...
			if (!renderer.idle)
			{
				//...notify completion of the previous frame.
				if (renderer.lastPreviousCounter != UNSET)
				{
					final FrameListener f = renderer.listener;
					if (f != null) ((VideoSurfaceView) f).handleFrameDone(renderer.lastPreviousIndex, renderer.lastPreviousCounter);
				}

				//Commit the source if the previous transition never reached its midpoint.
				if (!renderer.midpointDone) renderer.commitSource();
			}

			// Also stores the scale for the new slot, which setRange reads below.
			renderer.updateProjection(index);

			if (length != 0)
			{
				renderer.idle = false;
				renderer.midpointDone = false;

				//Pass incoming frame scale factors to the animation
				t.setRange(true, index >= 0 ? renderer.scaleFactors[index] : null);
				t.setRange(false, previous >= 0 ? renderer.scaleFactors[previous] : null);

				//Prepare animation
				t.prepare(renderer);
				t.reset();

				final int mode = t.getMode();
				// Mode 1 accelerates, 2 accelerates then decelerates, 3 decelerates, and any other
				// value is linear.
				if (mode != renderer.interpolatorKind)
				{
					switch (renderer.interpolatorKind = mode)
					{
						case 1:
							renderer.interpolator = new AccelerateInterpolator();
							break;
						case 2:
							renderer.interpolator = new AccelerateDecelerateInterpolator();
							break;
						case 3:
							renderer.interpolator = new DecelerateInterpolator();
							break;
						default:
							renderer.interpolator = new LinearInterpolator();
							break;
					}
				}

				renderer.startTime = time;
			}
			else
			{
				// A zero-length transition finishes here: the outgoing frame is reported done and
				// the source is committed within this call.
				renderer.idle = true;
				renderer.midpointDone = true;

				renderer.frames.clearPrevious();

				final FrameListener listener = renderer.listener;
				if (listener != null)
				{
					((VideoSurfaceView) listener).handleFrameDone(previous, counter);
				}

				renderer.commitSource();

				renderer.currentAnimation = null;
				renderer.startTime = 0;
			}

			// Kept so the next call can report this outgoing frame if its transition is cut short.
			renderer.lastPreviousCounter = counter;
			renderer.lastPreviousIndex = previous;
		}
	}

	//
	// Method (GL)
	//

	public final void drawFrame(int index, float[] base)
	{
		//Retrieve loaded frame
		final ShaderProgram p = program;
		// Draws the slot as a quad with the external OES texture and the slot's transform; a null
		// base keeps the projection uniform already set in the program.
		GLES20.glUseProgram(p.programId);

		final float[] m = frameMatrices[index];
		final int id = textureIds[index];

		if (base != null) GLES20.glUniformMatrix4fv(p.projectionHandle, 1, false, base, 0);
		GLES20.glUniformMatrix4fv(p.textureMatrixHandle, 1, false, m, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
		GLES20.glUniform1i(p.samplerHandle, 0);

		final TexturedMesh q = quad;
		q.bindAttributes(p);
		GLES20.glDrawArrays(q.primitiveMode, 0, q.vertexCount);
	}

	/**
	 * Runs for each new GL context. It rebuilds the shader program and the quad, evicts caches
	 * whose GL objects belonged to the lost context, and zeroes the frame counts so stale arrivals
	 * are not latched.
	 */
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		//Delete old (invalid) textures, if necessary.
		final int[] i = textureIds;
		// A non-zero first id marks an allocated set. Ids from a lost context are deleted and the
		// set is marked empty, to be made again with new SurfaceTextures at the next size change.
		if (i[0] != 0)
		{
			GLES20.glDeleteTextures(i.length, i, 0);
			i[0] = 0;
		}
		needsTextures = true;

		synchronized (this)
		{
			if (priorityPending)
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				priorityPending = false;
			}

			textureCache.evictAll();
			transitionCache.evictAll();

			nextAnimation = null;
			// Re-arms the pending spec, so advanceFrame rebuilds nextAnimation in the new context.
			hasPending = pendingSource != null;

			program = new ShaderProgram(context, R.raw.default_vertex_shader, R.raw.default_fragment_shader);
			quad = new TexturedMesh();

			//Cleanup old frame state.
			final AtomicIntegerArray c = frames.frameCounters;
			for (int k = 0, n = c.length(); k < n; c.set(k++, 0)) { }
		}

		GLES20.glClearColor(0f, 0f, 0f, 0f);
	}

	/**
	 * Sets the viewport on every call. After a new surface it also allocates one texture and one
	 * SurfaceTexture per slot, sized to the surface, and then tells the view how many buffers
	 * exist.
	 */
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		//Configure surface area.
		surfaceWidth = width;
		surfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);

		final boolean needsTextures = this.needsTextures;
		// Textures and SurfaceTextures are created only on the first size change after a surface is
		// created. Later calls only resize the viewport.
		this.needsTextures = false;

		if (needsTextures)
		{
			//Allocate new texture IDs, deleting old ones first.
			final int[] t = this.textureIds;
			if (t[0] != 0)
			{
				GLES20.glDeleteTextures(t.length, t, 0);
				t[0] = 0;
			}
			GLES20.glGenTextures(bufferCount, textureIds, 0);

			final FrameRing f = frames;
			synchronized (f)
			{
				final SurfaceTexture[] s = f.textures;
				int u;
				for (u = 0; u < f.capacity; u += 1)
				{
					final int g = t[u];

					//Release old instance, if necessary.
					final SurfaceTexture q = s[u];
					if (q != null)
					{
						q.setOnFrameAvailableListener(null);
						q.release();
					}

					final VideoRenderer owner = f.owner();
					// Nearest filtering for minification and linear for magnification, set before
					// the texture is wrapped by a SurfaceTexture.
					GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, g);
					GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					                              GLES20.GL_TEXTURE_MIN_FILTER,
					                              GLES20.GL_NEAREST);
					GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					                              GLES20.GL_TEXTURE_MAG_FILTER,
					                              GLES20.GL_LINEAR);
					GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

					final SurfaceTexture b = new SurfaceTexture(g);
					b.setDefaultBufferSize(owner.surfaceWidth, owner.surfaceHeight);
					s[u] = b;
					b.setOnFrameAvailableListener(new TextureFrameListener(f, u));
				}

				final FrameListener r = f.owner().listener;
				// u equals capacity here, 3, after the loop.
				if (r != null) ((VideoSurfaceView) r).configureBuffers(u);
			}
		}
	}

	/**
	 * Under the ring lock, promotes the pending slot and latches new buffers. It then draws either
	 * the current frame alone or a transition from the previous slot, and services any capture.
	 * Progress is (now - startTime) / duration: with startTime 1000, now 1150 and duration 300 it
	 * is 0.5, which commits the source; with startTime 0 it is 1.
	 */
	@Override
	public final void onDrawFrame(GL10 gl)
	{
		final FrameRing f = frames;
		synchronized (f)
		{
			final int c;
			if ((c = f.pendingIndex) >= 0)
			{
				//Promote the pending frame once it is due and its buffer has arrived.
				if (SystemClock.uptimeMillis() >= f.presentTime)
				{
					// A zero count means no buffer has arrived for the slot yet, so promotion
					// waits for a later frame.
					if (f.frameCounters.get(c) != 0)
					{
						f.previousIndex = f.currentIndex;
						f.previousCounter = f.currentCounter;
						f.currentIndex = c;
						f.currentCounter = f.pendingCounter;

						f.pendingIndex = -1;
						f.pendingCounter = 0;

						advanceFrame(f.owner(), SystemClock.uptimeMillis(), f.currentIndex, f.previousIndex, f.previousCounter);
					}
				}
			}

			// The previous slot is latched too, because a transition draws both slots.
			f.updateTexture(f.previousIndex);
			f.updateTexture(f.currentIndex);
		}

		final long s = startTime;
		final float m = s != 0L ? (float) (SystemClock.uptimeMillis() - s) / duration : 1f;
		final int[] v = frames.getIndices();

		final int h = v[0];
		// Without a current frame nothing is drawn; a capture still reads what the surface holds.
		if (h < 0)
		{
			if (captureRequested) captureFrame(gl);
			return;
		}

		// At full progress the transition is over: the outgoing frame is reported done once, and
		// only the current slot is drawn.
		if (m >= 1)
		{
			if (!idle)
			{
				idle = true;

				// A transition too short to draw past its midpoint commits its source here.
				if (!midpointDone)
				{
					midpointDone = true;
					commitSource();
				}

				final FrameListener r = listener;
				if (r != null)
				{
					((VideoSurfaceView) r).handleFrameDone(v[1], frames.getPreviousCounter());
				}

				frames.clearPrevious();
			}

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			drawFrame(h, projection);
		}
		else
		{
			//Switch the reported source halfway through the transition.
			if (!midpointDone && m >= 0.5f)
			{
				midpointDone = true;
				commitSource();
			}

			final int l = v[1];
			if (l < 0)
			{
				if (captureRequested) captureFrame(gl);
				return;
			}

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			// Draws current slot h against outgoing slot l, using the eased progress.
			currentAnimation.draw(this, h, l, interpolator.getInterpolation(m));
		}

		if (captureRequested) captureFrame(gl);
	}
}
