/*
 * Drives LibVLC playback for one render slot on its own HandlerThread. VideoPlayer, the renderer
 * side, turns each SegmentInfo into a MediaRequest and sends numbered messages to PlayerThread's
 * handler: 1 attaches a surface, 2 loads new media and 3 stops or destroys. The player thread
 * sends itself 4 when a video size is known. The thread builds the merged gain timeline, opens the
 * media and answers through mainHandler, which belongs to the thread that built the player. The
 * flags prepared and seekPending let a start() that arrives before the size is known still begin
 * playback when message 4 comes. For stream requests, a 2-second watchdog reopens the media when
 * playback events stop.
 */
package video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import app.layout.Alignment;
import app.layout.FrameSource;
import app.layout.PropertyMap;

import app.render.BaseRenderer;
import app.render.Decoder;
import render.RenderQueue;
import app.render.SegmentInfo;

import app.util.CertificateStore;
import app.util.LogcatWatcher;
import app.util.ModelChecker;

import transition.TransitionSpec;

import ads.AdRequest;
import model.TrackTimeline;
import model.TrackTimeline.TimeSlot;
import model.TrackTimeline.TimedTrack;
import model.TrackTimeline.TrackCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IVLCVout;

public class VideoPlayer extends BaseRenderer
{
	/**
	 * Derived from the request alignment in onMediaChanged. It decides whether requestFrame
	 * letterboxes, and canReuse compares it.
	 */
	public boolean keepAspect;
	/**
	 * Read by requestFrame and getSize; zero in either means the size is unknown, and requestFrame
	 * then falls back to fullFrame.
	 */
	public int videoWidth, videoHeight;
	/**
	 * URL of the last request that had no uri, or null when that request had a file. A uri request
	 * leaves the previous value in place.
	 */
	public String lastUrl;
	public PropertyMap properties;
	/**
	 * Stream requests force rate 1 and timeOffset 0. Other requests take request.rate, and
	 * request.offset plus mediaOffset, so offset 500 with mediaOffset 200 gives 700.
	 */
	public float rate;
	public int timeOffset;
	public Decoder.DecoderCallback frameListener;
	public Decoder.TrackListener trackListener;
	public ResetTask resetTask;
	/**
	 * Holds either an Integer or an int[][] envelope copied from request.gain; canReuse branches
	 * on which of the two it is.
	 */
	public Object gain;
	public RemoteTask remoteTask;
	/**
	 * Bound to the looper of the constructing thread. PlayerThread posts events, reset tasks and
	 * the remote task through it, and destroy nulls it so later posts are dropped.
	 */
	public Handler mainHandler;
	public PlayerThread playerThread;
	
	public static final int NOT_SET = 0;
	
	public VideoPlayer(Context context)
	{
		keepAspect = true;
		videoWidth = 0;
		videoHeight = 0;
		properties = null;
		frameListener = null;
		trackListener = null;
		gain = null;
		mainHandler = null;
		// Each constructor call makes a fresh counter, so the thread name is vlct0 every time.
		final AtomicInteger counter = new AtomicInteger(0);
		
		resetTask = new ResetTask();
		
		remoteTask = new RemoteTask();
		
		mainHandler = new Handler();
		PlayerThread thread = new PlayerThread("vlct" + counter.getAndIncrement(), context, VideoPlayer.this);
		playerThread = thread;
		// The loop below spins until onLooperPrepared has set the handler and gainTimeline, so
		// the handler is ready when the constructor returns.
		thread.start();
		
		//Wait until the thread has prepared its looper
		while (!thread.threadReady)
		{
			try
			{
				// Any exception here is ignored and the loop checks threadReady again. That
				// includes the IllegalMonitorStateException that wait raises when the caller does
				// not hold the thread's monitor.
				thread.wait(2);
			}
			catch (Exception err)
			{
			}
		}
	}
	
	/**
	 * Given to releasePlayer by a plain stop and posted back to the main handler, so the renderer
	 * fields are cleared on the main thread.
	 */
	public final class ResetTask implements Runnable
	{
		@Override
		public final void run()
		{
			reset(VideoPlayer.this);
		}
	}

	/**
	 * sourceIndex is set to -1 only when a source was set; position and active are cleared in
	 * every case.
	 */
	public static void reset(VideoPlayer player)
	{
		if (player.source != null)
		{
			player.source = null;
			player.sourceIndex = -1;
		}
		
		player.position = 0;
		player.active = false;
	}
	
	public final String getUrl()
	{
		// Returns null whatever lastUrl holds.
		return null;
	}
	
	public final void setTrackListener(RenderQueue.Item.TrackSetListener listener)
	{
		trackListener = listener;
	}
	
	/**
	 * Stores the request's state for canReuse, builds the gain tracks and hands a MediaRequest to
	 * the player thread as message 2. With both fades, three tracks are filled: the base gain at
	 * offset, the fade-in at offset, and the fade-out at offset + duration.
	 */
	@Override
	public final void onMediaChanged(SegmentInfo info)
	{
		super.onMediaChanged(info);
		
		AdRequest request = info.request;
		properties = request.properties;
		boolean isStream = request.type == 1;
		
		if (isStream)
		{
			this.mediaOffset = 0;
			timeOffset = 0;
			rate = 1;
		}
		else
		{
			timeOffset = (request.offset + this.mediaOffset);
			rate = request.rate;
		}
		
		Alignment a = request.alignment;
		// A null alignment sets keepAspect. A null horizontal array counts as zeros and clears it,
		// as does an empty array; otherwise only a first entry of 6 sets it.
		int[] align = (a == null)? null:((a.horizontal == null)? new int[2]:a.horizontal);
		
		keepAspect = (align == null || (align.length != 0 && align[0] == 6));
		
		TransitionSpec inSpec = request.fadeIn;
		int[][] fadeInGains = null;
		int count = 1;
		
		if (inSpec != null)
		{
			// Envelope points are {time, gain percent} pairs relative to the track time: the
			// fade-in ramps from 0 to 100 over its duration, and the fade-out from 100 to 0.
			fadeInGains = new int[][]{{0, 0}, {inSpec.duration, 100}};
			count = 2;
		}
		
		int[][] fadeOutGains = null;
		TransitionSpec outSpec = request.fadeOut;
		
		if (outSpec != null)
		{
			fadeOutGains = new int[][]{{0, 100}, {outSpec.duration, 0}};
			count++;
		}
		
		gain = request.gain;
		// count is 1 plus one per fade, which matches the entries written below.
		TimedTrack[] tracks = info.trackPool.obtain(count);
		long offset = info.startTime - this.mediaOffset;
		int i = 0;
		tracks[i++] = new TimedTrack(offset, request.gain);
		
		if (fadeInGains != null)
			tracks[i++] = new TimedTrack(offset, fadeInGains);
		
		if (fadeOutGains != null)
			tracks[i++] = new TimedTrack(offset + info.duration, fadeOutGains);
		
		Uri uri = request.getUri();
		
		// lastUrl changes only when there is no uri, and a request with a file sets it to null.
		if (uri == null)
			lastUrl = ((request.file != null)? null:request.url);
		
		PlayerThread thread = playerThread;
		
		if (thread != null)
		{
			// The view size is written before the message is sent, so openMedia reads the current
			// size.
			thread.windowWidth = viewWidth;
			thread.windowHeight = viewHeight;
			MediaRequest mr = new MediaRequest(lastUrl, uri, isStream, keepAspect, timeOffset, rate, tracks);
			Handler handler = thread.handler;
			
			// Once the thread has been destroyed its handler is null and the request is dropped.
			if (handler != null)
				handler.obtainMessage(2, mr).sendToTarget();
		}
	}
	
	/**
	 * Compares the request against the state stored by onMediaChanged. It needs onMediaChanged to
	 * have run first, because gain starts null.
	 */
	public final boolean canReuse(SegmentInfo info)
	{
		AdRequest request = info.request;
		
		// Rate and offsets count only for non-stream requests, because onMediaChanged forces them
		// for streams.
		if (request.type != 1)
		{
			if (rate != request.rate)
				return false;
			
			if (mediaOffset != info.mediaOffset ||
					timeOffset != (request.offset + info.mediaOffset))
				return false;
		}
		
		Uri uri = request.getUri();
		
		if (uri != null)
		{
			// A uri request is compared with the uri of the request held in source.
			if (!uri.equals(source.request.getUri()))
				return false;
		}
		else
		{
			// With no stored URL there is nothing to match, so reuse is refused.
			if (lastUrl == null)
				return false;
			
			if (!lastUrl.equals(((request.file != null)? null:request.url)))
				return false;
		}
		
		if (!PropertyMap.equalsMap(request.properties, properties))
			return false;
		
		Alignment a = request.alignment;
		int[] align = (a == null)? null:((a.horizontal == null)? new int[2]:a.horizontal);
		// Same derivation as in onMediaChanged, so both sides follow the same rules.
		boolean keepAspect = (align == null || (align.length != 0 && align[0] == 6));
		
		if (this.keepAspect != keepAspect)
			return false;
		
		// gain and request.gain are either both int[][] and compared cell by cell, or both
		// Integers and compared by value. A mismatch in shape counts as different.
		Object obj = gain;
		
		if (obj.getClass().isArray())
		{
			if (!request.gain.getClass().isArray())
				return false;
			
			int[][] currentGains = (int[][])obj;
			int[][] requestGains = (int[][])request.gain;
			
			if (currentGains.length != requestGains.length)
				return false;
			
			for (int i = 0; i < currentGains.length; i++)
			{
				if ((currentGains[i]).length != requestGains[i].length)
					return false;
				
				for (int j = 0; j < currentGains[i].length; j++)
				{
					if (currentGains[i][j] != requestGains[i][j])
						return false;
				}
			}
		}
		else
		{
			if (request.gain.getClass().isArray())
				return false;
			
			int currentGain = ((Integer)obj);
			int requestGain = ((Integer)request.gain);
			
			if (currentGain != requestGain)
				return false;
		}
		
		return true;
	}

	/**
	 * Uses reflection to null the handler inside AudioManager's event-handler delegate, which it
	 * reaches through the field names shown. If any step fails, the exception is swallowed and
	 * nothing changes. It is called on the thread's AudioManager at destroy and on each
	 * VlcMediaPlayer's in releaseAudio.
	 */
	public static void clearAudioHandler(AudioManager am)
	{ //Clear stray handler
		try
		{
			Field field = AudioManager.class.getDeclaredField("mServiceEventHandlerDelegate");
			
			field.setAccessible(true);
			
			Object delegate = field.get(am);
			field = delegate.getClass().getDeclaredField("mHandler");
			
			field.setAccessible(true);
			field.set(delegate, null);
		}
		catch (Exception err)
		{
		}
	}
	
	/**
	 * Fills request.crop with the letterboxed area when the video size is known, and otherwise
	 * sets fill. The latch is counted down on every path, including when properties is null, so
	 * a waiting caller is always released.
	 */
	public final void requestFrame(FrameSource.FrameRequest request)
	{
		if (properties != null)
		{
			// type 0 asks for a copy of the properties. Any other value is taken as the frame
			// width, with request.height as the height.
			if (request.type == 0)
				request.properties = properties.clone();
			else
			{
				if (keepAspect)
				{
					int vh = videoHeight;
					int vw = videoWidth;
					
					if (vw != 0 && vh != 0)
					{
						float videoRatio = ((float)vw) / vh;
						float frameRatio = ((float)request.type) / request.height;
						int x = 0, y = 0, w = request.type, h = request.height;
						
						// For a 1920x1080 video in a 1000x1000 frame, videoRatio 1.78 >= 1.0. The
						// scaled height is 1000/1920*1080 = 562, so y = (1000-562)/2 = 219 and h =
						// 781. That gives Rect(0, 219, 1000, 781), whose bottom is y plus the
						// scaled height.
						if (videoRatio >= frameRatio)
						{
							y = ((h - ((int)(((float)w) / vw * vh))) / 2);
							h -= y;
						}
						else
						{
							// Narrower video is pillarboxed in the same way, with horizontal bars
							// instead of vertical ones.
							x = ((w - ((int)(((float)h) / vh * vw))) / 2);
							w -= x;
						}
						
						request.bounds = new Rect(x, y, w, h);
					}
					else
						request.fullFrame = true;
				}
				else
					request.fullFrame = true;
			}
		}
		
		request.latch.countDown();
	}
	
	public final int[] getSize()
	{
		// Returns a new array on each call.
		return new int[]{videoWidth, videoHeight};
	}
	
	/**
	 * Acts only while active. Sends message 3 with arg1 0, meaning stop and not destroy, and arg2
	 * carrying destructive. releasePlayer receives arg2 as keepSurface, and it then clears a
	 * surface that is still valid.
	 */
	public final void stopPlayback(boolean destructive)
	{
		if (!active)
			return;
		
		trackListener = null;
		PlayerThread thread = playerThread;
		
		if (thread != null)
		{
			Handler handler = thread.handler;
			
			if (handler != null)
				handler.obtainMessage(3, 0, ((destructive)? 1:0)).sendToTarget();
		}
	}
	
	/**
	 * Clears playerThread first so later calls find no thread. It then sends message 3 with arg1 1
	 * and a semaphore, which the player thread releases after tearing down. This waits up to 4
	 * seconds for that and carries on regardless.
	 */
	public final void destroy()
	{
		PlayerThread thread = playerThread;
		playerThread = null;
		trackListener = null;
		
		if (thread != null)
		{
			Handler handler = thread.handler;
			
			if (handler != null)
			{
				Semaphore barrier = new Semaphore(0);
				handler.obtainMessage(3, 1, 0, barrier).sendToTarget();
				
				try
				{
					barrier.tryAcquire(4000, TimeUnit.MILLISECONDS);
				}
				catch (Exception err)
				{
				}
			}
		}
		
		// Dropping the main-thread callbacks after the wait also removes events the thread posted
		// while releasing.
		Handler mainH = mainHandler;
		mainHandler = null;
		
		if (mainH != null)
			mainH.removeCallbacksAndMessages(null);
		
		frameListener = null;
		trackListener = null;
		resetTask = null;
		remoteTask = null;
	}
	
	/**
	 * Posts seekTask to the player thread. If the media is not prepared yet, seekTask only sets
	 * seekPending, and message 4 starts playback later.
	 */
	public final void start()
	{
		PlayerThread thread = playerThread;
		
		if (thread != null)
		{
			Runnable seek = thread.seekTask;
			Handler handler = thread.handler;
			
			if (handler != null)
				handler.post(seek);
		}
	}
	
	/**
	 * Cancels a start that is queued but has not run; what is loaded stays loaded.
	 */
	public final void stop()
	{
		PlayerThread thread = playerThread;
		
		if (thread != null)
		{
			Handler handler = thread.handler;
			
			if (handler != null)
				handler.removeCallbacks(thread.seekTask);
		}
	}
	
	/**
	 * Runs once, since released guards repeat calls. The argument goes to stopPlayback as
	 * destructive.
	 */
	public final void setActive(boolean retired)
	{
		if (released)
			return;
		
		released = true;
		stopPlayback(retired);
	}
	
	/**
	 * The thread stores the surface and detaches any current video views. The next openMedia
	 * attaches the new surface.
	 */
	public final void setSurface(int slot, Surface surface)
	{
		sourceIndex = slot;
		PlayerThread thread = playerThread;
		
		if (thread != null)
		{
			Handler handler = thread.handler;
			
			if (handler != null)
				handler.obtainMessage(1, surface).sendToTarget();
		}
	}
	
	public final boolean isOfType(int type)
	{
		// Reports every type except 2.
		return type != 2;
	}
	
	public final boolean isSecondary()
	{
		return true;
	}
	
	/**
	 * Fixed snapshot carried as the payload of message 2, so the thread reads this and not the
	 * renderer's fields. repeat is always false from this constructor.
	 */
	public static final class MediaRequest
	{
		public final String url;
		public final Uri uri;
		public final boolean repeat;
		public final boolean isStream;
		public final boolean keepAspect;
		public final int timeOffset;
		public final TimedTrack[] tracks;
		public final float rate;
		
		public MediaRequest(String url, Uri uri, boolean isStream, boolean keepAspect, int timeOffset, float rate, TimedTrack[] tracks)
		{
			this.url = url;
			this.uri = uri;
			repeat = false;
			this.isStream = isStream;
			this.keepAspect = keepAspect;
			this.timeOffset = timeOffset;
			this.tracks = tracks;
			this.rate = rate;
		}
	}
	
	/**
	 * Owns the LibVLC instance and the media player and does all of its work on its own looper,
	 * holding the owner and the context weakly. state becomes 1 on surface attachment and in
	 * openMedia, 2 at the start of releasePlayer and 0 at the end of a non-destroy release.
	 * timeoutTask and scheduleTimeout act only in state 1.
	 */
	public static final class PlayerThread extends HandlerThread implements IVLCVout.OnNewVideoLayoutListener
	{
		public final WeakReference<Context> contextRef;
		public final WeakReference<VideoPlayer> playerRef;
		
		/**
		 * Written on the player thread and read by the renderer. It is null before
		 * onLooperPrepared and after destroy, and every sender checks it.
		 */
		public volatile Handler handler;
		public TrackTimeline gainTimeline;
		/**
		 * Set in onLooperPrepared, which releases the constructor's wait loop, and set again on
		 * destroy.
		 */
		public volatile boolean threadReady;
		public int state;
		/**
		 * False from openMedia until the first message 4, that is, until a video size or Playing
		 * event has arrived.
		 */
		public volatile boolean prepared;
		public volatile boolean retryEnabled;
		/**
		 * Set when a start comes before preparation, or by the watchdog, so that message 4 starts
		 * playback at once.
		 */
		public boolean seekPending;
		public LibVLC libVlc;
		public VlcMediaPlayer player;
		/**
		 * Last level given to the player, with -1 for none yet. openMedia sets 0 after play unless
		 * it is already 0, and trackCallback raises it later.
		 */
		public int volume;
		/**
		 * Start offset in milliseconds; openMedia divides it by 1000 and multiplies it by speed
		 * for the start-time option.
		 */
		public int startTime;
		{
			volume = -1;
		}
		public float speed;
		public int windowWidth, windowHeight;
		public AudioManager audioManager;
		/**
		 * Generated on the first openMedia when still -1, then reused for every later player of
		 * this thread.
		 */
		public int audioSessionId;
		{
			audioSessionId = -1;
		}
		/**
		 * Set by the watchdog before it reopens the media, so the next message 4 posts no size
		 * event. Message 4 and releasePlayer clear it.
		 */
		public boolean awaitingStop;
		public ParcelFileDescriptor fileDescriptor;
		{
			fileDescriptor = null;
		}
		public Surface surface;
		{
			surface = null;
		}
		public String url;
		{
			url = null;
		}
		public Uri uri;
		{
			uri = null;
		}
		public boolean repeat;
		{
			this.repeat = false;
		}
		public boolean eventsEnabled;
		{
			eventsEnabled = true;
		}
		public Runnable timeoutTask;
		public TrackTimeline.TrackCallback trackCallback;
		public Runnable seekTask;
		public MediaPlayer.EventListener playerEvents;
		
		public PlayerThread(String name, Context context, VideoPlayer player)
		{
			super(name);
			
			handler = null;
			threadReady = false;
			state = 0;
			retryEnabled = false;
			seekPending = false;
			
			// Watchdog that fires after 2 seconds with no Buffering, PositionChanged or Playing
			// event. It releases the player but keeps the thread. Unless a stop or destroy is
			// already queued, it then posts event 20002 and reopens the media with seekPending
			// set, so playback resumes once the media is prepared.
			timeoutTask = new Runnable()
			{
				@Override
				public final void run()
				{
					if (state != 1)
						return;
					
					if (PlayerThread.this.player != null)
						releasePlayer(false, false, null);
					
					if (!handler.hasMessages(3))
					{
						postToMain(new PlayerEvent(PlayerThread.this, 20002));
						seekPending = true;
						awaitingStop = true;
						openMedia(PlayerThread.this);
					}
				}
			};
			
			// Receives levels from gainTimeline, applies them to the current player and records
			// each one in volume.
			trackCallback = new TrackCallback()
			{
				@Override
				public final void onLevel(int level)
				{
					VlcMediaPlayer player = PlayerThread.this.player;
					
					if (player != null)
						player.setVolume((volume = level));
				}
			};
			
			// If the player is missing or not prepared, this only sets seekPending. Otherwise it
			// restarts the gain timeline from its current slots, rearms the watchdog and calls
			// play.
			seekTask = new Runnable()
			{
				@Override
				public final void run()
				{
					final VlcMediaPlayer player = PlayerThread.this.player;
					Handler handler = PlayerThread.this.handler;
					
					if (handler != null)
						handler.removeCallbacks(timeoutTask);
					
					if (player == null || !prepared)
					{
						seekPending = true;
						return;
					}
					
					seekPending = false;
					
					TrackTimeline timeline = gainTimeline;
					
					timeline.removeCallbacksAndMessages(null);
					timeline.callback = PlayerThread.this.trackCallback;
					timeline.update.run();
					
					scheduleTimeout();
					
					VlcMediaPlayer current = PlayerThread.this.player;
					
					if (current != null)
						current.play();
				}
			};
			
			// Buffering and position events keep the watchdog from firing. Playing also sends
			// message 4 with the window size while not yet prepared, so preparation happens even
			// if onNewVideoLayout never reports a size.
			playerEvents = new MediaPlayer.EventListener()
			{
				@Override
				public final void onEvent(AbstractVLCEvent event)
				{
					MediaPlayer.Event ev = (MediaPlayer.Event)event;
					
					 switch (ev.type)
					 {
						 case MediaPlayer.Event.Buffering:
						 case MediaPlayer.Event.PositionChanged:
							 scheduleTimeout();
						 	 break;
							 
						 case MediaPlayer.Event.EncounteredError:
							 break;
						
						case MediaPlayer.Event.Playing:
							scheduleTimeout();
							
							if (!PlayerThread.this.prepared)
								handler.sendMessage(Message.obtain(null, 4, windowWidth, windowHeight));
						 	break;
					 }
				}
			};
			
			contextRef = new WeakReference<Context>(context);
			playerRef = new WeakReference<VideoPlayer>(player);
		}
		
		public final void postToMain(Runnable code)
		{
			// The runnable is dropped when the owner has been collected or its mainHandler has
			// been cleared.
			VideoPlayer player = playerRef.get();
			
			if (player != null)
			{
				Handler handler = player.mainHandler;
				
				if (handler != null)
					handler.post(code);
			}
		}
		
		@Override
		@SuppressLint("HandlerLeak")
		public final void onLooperPrepared()
		{
			audioManager = (AudioManager)contextRef.get().getSystemService(Context.AUDIO_SERVICE);
			
			handler = new Handler(getLooper())
			{
				@Override
				public final void handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case 3: //Stop or destroy
						{
							// arg1 selects destroy and arg2 keepSurface. A plain stop passes the
							// owner's resetTask, so the renderer is reset on the main thread. A
							// semaphore sent by destroy is released only after releasePlayer
							// returns.
							boolean destroy = msg.arg1 != 0;
							releasePlayer(destroy, msg.arg2 != 0, (!destroy)? playerRef.get().resetTask:null);
							
							Semaphore barrier = (Semaphore)msg.obj;
							
							if (barrier != null)
								barrier.release();
							break;
						}
							
						case 1: //Attach surface
						{
							state = 1;
							Surface surface = (Surface)msg.obj;
							Surface wasSurface = PlayerThread.this.surface;
							PlayerThread.this.surface = surface;
							VlcMediaPlayer player = PlayerThread.this.player;
							
							if (player != null)
							{
								// A null surface also pauses the player, removes its listener and
								// closes the file descriptor, through detachPlayer.
								if (surface == null)
									detachPlayer(player);
								
								IVLCVout vout = player.getVLCVout();
								
								if (vout.areViewsAttached())
									vout.detachViews();
							}
							
							// Once replaced, the previous surface is released by this thread.
							if (wasSurface != null && wasSurface.isValid())
								wasSurface.release();
							break;
						}
							
						case 4: //Video size known
						{
							int w = msg.arg1;
							int h = msg.arg2;
							
							// Only the first size after openMedia counts: prepared is set even
							// without a player, and any later message 4 stops here because
							// wasPrepared is true.
							boolean wasPrepared = prepared;
							prepared = true;
							
							if (player == null || wasPrepared)
								break;
							
							try
							{
								if (!awaitingStop)
									if (eventsEnabled)
										postToMain(new VideoSizeEvent(PlayerThread.this, w, h));
								awaitingStop = false;
								
								// If a start was already requested, play begins here and the gain
								// timeline restarts. seekPending is cleared afterwards in every
								// case.
								if (seekPending)
								{
									scheduleTimeout();
									VlcMediaPlayer player = PlayerThread.this.player;
									
									if (player != null)
										player.play();
									
									TrackTimeline timeline = gainTimeline;
									
									timeline.removeCallbacksAndMessages(null);
									timeline.callback = PlayerThread.this.trackCallback;
									timeline.update.run();
								}
							}
							catch (Exception err)
							{
							}
							
							seekPending = false;
						 	break;
						}
							
						case 2: //New media
						{
							// Copies the request into the thread fields, then folds every track
							// into gainTimeline before calling openMedia. Each int[][] envelope is
							// merged into one TimeSlot list by multiplying gains where they
							// overlap. Each Integer becomes a factor in volFactor, so gains 80 and
							// 50 give 0.4.
							MediaRequest mr = (MediaRequest)msg.obj;
							seekPending = false;
							url = mr.url;
							uri = mr.uri;
							repeat = mr.repeat;
							// With these mappings, the watchdog runs only for requests flagged
							// isStream. Size events are posted only for requests with keepAspect
							// set.
							retryEnabled = mr.isStream;
							eventsEnabled = mr.keepAspect;
							startTime = mr.timeOffset;
							speed = mr.rate;
							TrackTimeline timeline = gainTimeline;
							
							final TimedTrack[] tracks = mr.tracks;
							List<TimeSlot> list = null;
							float volFactor = 1;
							
							//Merge all gain envelopes into one list and multiply the fixed gains
							for (TimedTrack track:tracks)
							{
								Object target = track.value;
								
								if (target.getClass().isArray())
								{
									// The first envelope becomes the list as it is; later
									// envelopes are multiplied into it.
									if (list == null)
									{
										final int[][] gains = (int[][])target;
										TimeSlot[] cGains = TrackTimeline.toSlots(track.time, gains, gains.length);
										list = new ArrayList<TimeSlot>(Arrays.asList(cGains));
										continue;
									}
								
									final int[][] gains = (int[][])target;
									long offset = track.time;
									TimeSlot old = list.get(list.size() - 1);
									
									TimeSlot[] cGains;
									
									// If the envelope ends before the list's last slot, a slot
									// carrying its final gain is added at the list's end time. For
									// example, a list ending at 5000 and the fade {0,0},{1000,100}
									// at offset 0 gain a slot with gain 100 at time 5000.
									if (gains[gains.length - 1][0] + offset >= old.time)
										cGains = TrackTimeline.toSlots(offset, gains, gains.length);
									else
									{
										cGains = TrackTimeline.toSlots(offset, gains, gains.length + 1);
										cGains[gains.length] = new TimeSlot(gains[gains.length - 1][1], old.time);
									}
									
									TimeSlot envelopeEnd = cGains[cGains.length - 1];
									
									// If the envelope runs past the list, the list's last gain is
									// held out to the envelope's end.
									if (envelopeEnd.time > old.time)
									{
										TrackTimeline.appendSlot(list, old.time, old.gain);
										TrackTimeline.appendSlot(list, envelopeEnd.time, old.gain);
									}
									
									offset = cGains[0].time;
									old = list.get(0);
									
									// If the envelope starts before the list, the list is padded
									// at the front with gain 100, so the product there is just the
									// envelope. This also keeps list[0].time at or before offset,
									// which stops the search below from stepping to index -1.
									if (offset < old.time)
									{
										TrackTimeline.insertSlot(list, 0, old.time, 100);
										TrackTimeline.insertSlot(list, 0, offset, 100);
									}
									
									final  int lSize = list.size();
									int pos = 0;
									long pTime = old.time;
									
									// Finds the slot at the envelope start, or else the last slot
									// before it.
									while (pos < lSize)
									{
										pTime = list.get(pos).time;
										
										if (pTime == offset)
											break;
										
										if (pTime > offset)
										{
											pTime = list.get(--pos).time;
											break;
										}
										
										++pos;
									}
									
									int nextPos = pos + 1;
									
									// When two slots share that time, forming a step, the second
									// one is used.
									if (nextPos < lSize)
									{
										if (list.get(nextPos).time == pTime)
											pos = nextPos;
									}
									
									nextPos = pos + 1;
									
									if (nextPos >= lSize)
									{
										if (TrackTimeline.insertSlot(list, pos, offset, 100))
											++pos;
									}
									
									TimeSlot slot = list.get(pos);
									long pointTime = slot.time;
									int gain;
									
									// With no slot exactly at the envelope start, a slot is
									// created at that time with the level interpolated between its
									// neighbours.
									if (pointTime != offset)
									{
										++pos;
										int volume = TrackTimeline.interpolate(offset, slot, list.get(pos));
										TrackTimeline.insertSlot(list, pos, offset, volume);
										list.add(pos, new TimeSlot(volume, offset));
										++pos;
										slot = list.get(pos);
									}
									else if (pos != 0)
									{
										gain = slot.gain;
										list.add(pos, new TimeSlot(gain, slot.time));
										++pos;
									}
									
									TimeSlot previous;
									
									if (pos > 0)
										previous = list.get(pos - 1);
									else
										previous = null;
									
									int lastPoint = (cGains.length - 1);
									
									int pointIndex = 0;
									
									// Walks the list and the envelope points together. A list slot
									// at or before the current point is scaled by the envelope
									// level at its time, e.g. 80 * 50 / 100 = 40. A point that
									// falls before the next slot gets a new slot: the point's gain
									// times the list level interpolated at that time.
									while (pointIndex <= lastPoint)
									{
										TimeSlot point = cGains[pointIndex];
										pointTime = point.time;
										long time = slot.time;
										int matchVol;
										
										if (time <= pointTime)
										{
											if (pointIndex != 0)
												matchVol = TrackTimeline.interpolate(time, cGains[pointIndex - 1], point);
											else
												matchVol = (point.gain);
											
											gain = (slot.gain);
											previous = new TimeSlot(gain, time);
											slot.gain = Math.round((gain * matchVol) / 100f);
											++pos;
											
											if (time < pointTime)
												--pointIndex;
											
											if (pos < list.size())
												slot = list.get(pos);
										}
										else
										{
											matchVol = TrackTimeline.interpolate(pointTime, previous, slot);
											
											if (TrackTimeline.insertSlot(list, pos, pointTime, Math.round(((point.gain) * matchVol) / 100f)))
												++pos;
										}
										
										++pointIndex;
									}
									
									// A slot is added at the last point's time with the unscaled
									// list level, so gains after the envelope go back to the
									// list's own values.
									if (pos < list.size())
										TrackTimeline.insertSlot(list, pos, pointTime, TrackTimeline.interpolate(pointTime, previous, slot));
									
									//Drop redundant slots that share a time
									final  int last = list.size() - 1;
									TimeSlot later = list.get(last);
									int n = 0;
									
									// Scanning from the end, a run of equal times is cut to at
									// most two slots, and a slot is removed when its gain equals
									// the later slot's gain at the same time.
									for (int index = last - 1; index >= 0; --index)
									{
										TimeSlot earlier = list.get(index);
										
										if (earlier.time != later.time)
										{
											later = earlier;
											n = 0;
											continue;
										}
										
										if ((++n) > 1)
										{
											later = list.get(index + 2);
											list.remove(index + 1);
											--n;
										}
										
										gain = earlier.gain;
										
										if (gain == later.gain)
										{
											list.remove(index + 1);
											--n;
										}
										else
											later = earlier;
									}
								}
								else
									volFactor = volFactor * ((Integer)target) / 100f;
							}
							
							TimeSlot[] cGains;
							
							if (list != null)
							{
								// Every slot is scaled by volFactor, so slots 0 and 100 with
								// volFactor 0.5 become 0 and 50. If all the results are equal, the
								// timeline keeps one level instead of slots.
								cGains = list.toArray(new TimeSlot[0]);
								int fGain = 0;
								boolean allEqual = false;
								int slotCount = cGains.length;
								
								for (int index = 0; index < slotCount; ++index)
								{
									TimeSlot slot = cGains[index];
									slot.gain = Math.round(slot.gain * volFactor);
									
									if (index == 0)
									{
										fGain = slot.gain;
										allEqual = true;
									}
									else
									{
										// Once one slot differs, allEqual stays false for the rest
										// of the loop.
										if (!allEqual || fGain != slot.gain)
											allEqual = false;
									}
								}
								
								if (allEqual)
								{
									timeline.slots = null;
									timeline.level = fGain;
								}
								else
								{
									timeline.slotIndex = 0;
									timeline.slots = cGains;
								}
							}
							else
							{
								timeline.slots = null;
								// With no envelope, the level is the product as a percentage: 80
								// and 50 give 40.
								timeline.level = Math.round(volFactor * 100);
							}
							
							openMedia(PlayerThread.this);
						 	break;
						}
					 }
				}
			};
			
			gainTimeline = new TrackTimeline(getLooper());
			
			threadReady = true;
		}
		
		public final void scheduleTimeout()
		{
			// Does nothing unless the current request enabled retry and state is 1, so events that
			// arrive while releasing do not rearm the watchdog.
			if (retryEnabled && state == 1)
			{
				Handler handler = this.handler;
				
				if (handler != null)
				{
					handler.removeCallbacks(timeoutTask);
					handler.postDelayed(timeoutTask, 2000);
				}
			}
		}
		
		@Override
		@TargetApi(17)
		public final void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
		{
			// A nonzero width before preparation reports the video size as message 4. A zero width
			// after preparation starts a LogcatWatcher through ModelChecker, at most once every 3
			// seconds, because each run pushes checker.timestamp ahead.
			boolean isReady = prepared;
			
			if (width != 0)
			{
				if (!isReady)
				{
					Handler handler = this.handler;
					
					if (handler != null)
						handler.sendMessage(Message.obtain(null, 4, width, height));
				}
			}
			else if (isReady)
			{
				ModelChecker checker = ModelChecker.instance;
				
				if (checker == null)
					return;
				
				long avTime = SystemClock.elapsedRealtime();
				
				if (checker.timestamp < avTime)
				{
					checker.timestamp = (avTime + 3000) /* 3 seconds */;
					
					try
					{
						LogcatWatcher.Listener listener = checker.activeListener;
						
						if (listener != null)
							new LogcatWatcher(checker.logcatArgs, listener);
					}
					catch (Exception err)
					{
					}
				}
			}
		}
		
		public static void openMedia(PlayerThread player)
		{
			// Opens the thread's current uri or url, creating LibVLC and the player on first use.
			// Without a surface, it only clears prepared and the watchdog. After opening, play is
			// called and the volume is set to 0, and the gain timeline raises it once seekTask or
			// message 4 starts playback. Every exception is swallowed, including the
			// RuntimeExceptions thrown for a bad asset or stream.
			player.prepared = false;
			Handler handler = player.handler;
			
			if (handler != null)
				handler.removeCallbacks(player.timeoutTask);
			
			if (player.surface != null)
			{
				try
				{
					player.state = 1;
					VlcMediaPlayer mediaPlayer = player.player;
					
					if (mediaPlayer == null)
					{
						ArrayList<String> args = new ArrayList<String>();
						int audioSessionId = player.audioSessionId;
						
						// -1 means no id yet; the id generated here is kept for every later player
						// of this thread.
						if (audioSessionId == -1)
							audioSessionId = (player.audioSessionId = player.audioManager.generateAudioSessionId());
						
						if (audioSessionId != -1)
							args.add("--audiotrack-session-id=" + audioSessionId);
						args.add("--http-reconnect");
						args.add("--network-caching=300");
						args.add("--rtsp-caching=300");
						args.add("--tcp-caching=300");
						args.add("--realrtsp-caching=300");
						args.add("--no-drop-late-frames");
						args.add("--no-skip-frames");
						args.add("--rtsp-tcp");
						args.add("--start-paused");
						args.add("--vout=android_display,none");
						
						String trustDir;
						
						synchronized (CertificateStore.class)
						{
							trustDir = CertificateStore.instance.directory;
						}
						
						args.add("--gnutls-dir-trust=" + trustDir);
						
						player.libVlc = new LibVLC(player.contextRef.get(), args);
						mediaPlayer = player.player = new VlcMediaPlayer(player.libVlc, player.contextRef.get());
						mediaPlayer.setEventListener(player.playerEvents);
					}
					
					Uri uri = player.uri;
					
					if (uri != null)
					{
						try
						{
							ParcelFileDescriptor pfd = player.contextRef.get().
								getContentResolver().openFileDescriptor(uri, "r");
							Media media;
							
							// If Media construction fails, the new descriptor is closed here,
							// because it has not yet been stored in fileDescriptor.
							try
							{
								media = new Media(player.libVlc, pfd.getFileDescriptor());
							}
							catch (RuntimeException err)
							{
								pfd.close();
								throw err;
							}
							
							// The previous descriptor is closed only once the new Media exists.
							// The new one stays open in fileDescriptor until detachPlayer closes
							// it.
							if (player.fileDescriptor != null)
							{
								try
								{
									player.fileDescriptor.close();
								}
								catch (IOException err)
								{
								}
							}
							
							player.fileDescriptor = pfd;
							media.setHWDecoderEnabled(true, false);
							float speed = player.speed;
							
							if (speed != 1)
								media.addOption("rate=" + speed);
							int sTime = player.startTime;
							
							// startTime 3000 ms at speed 2 gives start-time=6.0.
							if (sTime > 0)
								media.addOption("start-time=" + ((sTime * speed) / 1000f));
							
							if (player.repeat)
								media.addOption("input-repeat=65535");
							
							mediaPlayer.setMedia(media);
							media.release();
						}
						catch (Exception err)
						{
							throw new RuntimeException("Invalid asset folder");
						}
					}
					else
					{
						String url = player.url;
						
						try
						{
							Uri streamUri = Uri.parse(url);
							Media media = new Media(player.libVlc, streamUri);
							media.setHWDecoderEnabled(true, false);
							
							TrackTimeline timeline = player.gainTimeline;
							
							//Determine if fixed level is zero
							if (((timeline.slots != null)? Integer.MIN_VALUE:timeline.level) == 0)
								media.addOption(":noaudio");
							mediaPlayer.setMedia(media);
							media.release();
						}
						catch (Exception err)
						{
							throw new RuntimeException("openVideo Invalid stream");
						}
					}
					
					IVLCVout vout = player.player.getVLCVout();
					
					// Views are attached once per player. Message 1 detaches them, so the next
					// open attaches the current surface here.
					if (!vout.areViewsAttached())
					{
						vout.setVideoSurface(player.surface, null);
						vout.setWindowSize(player.windowWidth, player.windowHeight);
						vout.attachViews(player);
					}
					
					mediaPlayer.setAudioTrack(-1);
					player.scheduleTimeout();
					
					if (mediaPlayer != null)
						mediaPlayer.play();
					
					if (mediaPlayer != null && player.volume != 0)
						mediaPlayer.setVolume((player.volume = 0));
					
					// Posted only when every step above has succeeded.
					player.postToMain(new PlayerEvent(player, 20001));
				}
				catch (Exception err)
				{
				}
			}
		}
		
		public final void releasePlayer(boolean destroy, boolean keepSurface, ResetTask resetTask)
		{
			// Runs on the looper. While native release runs, the owner's remoteTask is scheduled 5
			// seconds ahead and removed afterwards, so it runs only if release takes that long.
			// Destroy drops all thread state and quits the looper. Otherwise state returns to 0,
			// queued media, size, watchdog and seek work is removed, and any given resetTask is
			// posted to the main thread.
			state = 2;
			
			VlcMediaPlayer player = this.player;
			this.player = null;
			detachPlayer(player);
			
			if (player != null)
			{
				try
				{
					final VideoPlayer owner = this.playerRef.get();
					Handler handler = owner.mainHandler;
					
					if (handler != null)
						handler.postDelayed(owner.remoteTask, 5000);
					
					player.release();
					player.releaseAudio();
					libVlc.release();
				}
				catch (Exception err)
				{
				}

				final VideoPlayer owner = this.playerRef.get();
				Handler handler = owner.mainHandler;
				
				if (handler != null)
					handler.removeCallbacks(owner.remoteTask);
				
				libVlc = null;
			}
			
			awaitingStop = false;
			Handler handler = this.handler;
			
			if (destroy)
			{
				threadReady = true;
				this.surface = null;
				
				this.handler = null;
				
				if (handler != null)
					handler.removeCallbacksAndMessages(null);
				
				trackCallback = null;
				TrackTimeline timeline = gainTimeline;
				gainTimeline = null;
				
				if (timeline != null)
				{
					timeline.removeCallbacksAndMessages(null);
					timeline.callback = null;
				}
				
				playerEvents = null;
				timeoutTask = null;
				seekTask = null;
				quit();
				clearAudioHandler(audioManager);
				audioManager = null;
			}
			else
			{
				if (resetTask != null)
				{
					Surface wasSurface = this.surface;
					this.surface = null;
					
					// With keepSurface set, a surface that is still valid is filled by
					// clearSurface before this thread drops it.
					if (wasSurface != null)
						if (wasSurface.isValid() && keepSurface)
							BaseRenderer.clearSurface(0xFF020A1F, wasSurface);
					state = 0;
					postToMain(resetTask);
				}
				else
					state = 0;
				
				if (handler != null)
				{
					handler.removeMessages(2);
					handler.removeMessages(4);
					handler.removeCallbacks(timeoutTask);
					handler.removeCallbacks(seekTask);
				}
			}
		}

		public final void detachPlayer(VlcMediaPlayer player)
		{
			// Stops the watchdog and gain updates, pauses a playing player and removes its
			// listener so no more events reach this thread. It then closes the descriptor opened
			// for uri media. gainTimeline is dereferenced, and releasePlayer clears it only after
			// this call.
			Handler handler = this.handler;
			
			if (handler != null)
				handler.removeCallbacks(timeoutTask);
			
			TrackTimeline timeline = gainTimeline;
			timeline.removeCallbacksAndMessages(null);
			timeline.callback = null;
			
			if (player != null)
			{
				boolean playing = player.isPlaying();
				
				try
				{
					if (player.isPlaying())
						player.pause();
				}
				catch (Exception err)
				{
				}
				
				player.setEventListener(null);
			}
			
			if (fileDescriptor != null)
			{
				try
				{
					fileDescriptor.close();
				}
				catch (IOException err)
				{
				}
			}
			
			fileDescriptor = null;
		}
	}
	
	/**
	 * MediaPlayer subclass that keeps its own AudioManager, used for the audio device callback and
	 * for the cleanup in releaseAudio.
	 */
	public static final class VlcMediaPlayer extends MediaPlayer
	{
		public AudioManager audioManager;
		
		public VlcMediaPlayer(LibVLC libVlc, Context context)
		{
			super(libVlc);
			
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		public final void releaseAudio()
		{
			// Called after release in releasePlayer. It clears the AudioManager's handler and
			// nulls the inherited callback and window references.
			clearAudioHandler(audioManager);
			audioManager = null;
			
			mAudioDeviceCallback = null;
			mWindow = null;
		}
		
		@Override
		public final void registerAudioPlugV23(boolean register)
		{
			// On register, the current output devices are reported to the callback before it is
			// registered with a null handler; unregister only removes it.
			AudioManager am = audioManager;
			
			if (register)
			{
				mAudioDeviceCallback.onAudioDevicesAdded(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
				am.registerAudioDeviceCallback(mAudioDeviceCallback, null);
			}
			else
				am.unregisterAudioDeviceCallback(mAudioDeviceCallback);
		}
	}
}
