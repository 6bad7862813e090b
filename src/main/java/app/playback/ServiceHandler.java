/*
 * Bridges the player connection (eventSender), a connected client's Messenger and a schedule
 * cursor loader, all on one Looper. The constructor acquires a wake lock, reads saved settings,
 * builds the loader, the monitor and the sender, and starts two self-reposting timers: a 60 s
 * rebind and a 30 s client heartbeat. handleMessage tracks client connect (2) and disconnect (3),
 * forwards player commands and runs scheduled reloads (256). While no client is connected and
 * syncing is wanted, sendTask calls the subclass's requestSync every 5 s; a failed client send
 * drops the messenger and restarts that loop. release undoes the constructor's setup.
 */
package app.playback;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import android.content.Loader;
import clock.ClockSync;
import com.keenvision.player.KvPlayerService;
import com.keenvision.player.R;
import player.PlayerServiceClient;
import provider.ContentContract;

/*
Communication layer between the KvPlayerService and the player client
 */
public abstract class ServiceHandler extends Handler implements Loader.OnLoadCompleteListener<Cursor> {
	/**
	 * Partial wake lock taken in the constructor and released in release.
	 */
	public PowerManager.WakeLock wakeLock = null;
	public final int scheduleDelay;
	public boolean screenMode = false;
	public boolean locationEnabled = false;
	public TrackingCursorLoader cursorLoader;
	public final Context context;
	public PlayerServiceClient eventSender;
	public ConnectionMonitor heartbeatLoop;
	public volatile boolean running = false;
	public volatile int state = -1;
	/**
	 * Non-null exactly while a client counts as connected; set by message 2, cleared by message 3
	 * or by a failed send.
	 */
	public Messenger clientMessenger = null;
	public boolean visible = true;
	public int videoMode;
	public Bundle clientBundle = null;
	/**
	 * When false, sendState reports status 2 and sendTask requests nothing.
	 */
	public boolean enabled = true;
	/**
	 * Makes the next sync request carry a null data id; sendTask clears it after one use.
	 */
	public boolean skipNext = false;
	public boolean uriEnabled = false;
	/**
	 * Sent as arg2 of state message 17; sendTask uses counter + 1 as the sync data id.
	 */
	public int counter = 0;

	public ServiceHandler(final Looper looper, final KvPlayerService context) {
		super(looper);
		this.context = context;
		// The wake lock tag is the package name followed by ".PS".
		final String ref = context.getPackageName() + ".PS";
		final PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ref);
		// Acquired only when not already held.
		if ((wakeLock != null) && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		this.wakeLock = wakeLock;
		// Load the current settings
		final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);			
		// Defaults when nothing is saved: video mode 2, screen mode off, schedule delay 1800.
		this.videoMode = config.getInt(context.getString(R.string.pref_videoMode), 2);
		this.screenMode = config.getBoolean(context.getString(R.string.pref_screenMode), false);
		this.scheduleDelay = config.getInt(context.getString(R.string.pref_scheduleDelay), 1800);
		if (this.cursorLoader == null) {
			try {
				final Uri uri = ContentContract.Schedules.CONTENT_URI;
				final String delayText = String.valueOf(this.scheduleDelay);
				// The schedule delay travels as the loader's single selection argument, e.g.
				// "1800".
				final String[] selectionArgs = new String[] { delayText };
				// set up cursor loader
				this.cursorLoader = new TrackingCursorLoader(context, uri, selectionArgs);
				// If setup throws, cursorLoader stays null and refreshCursor then never loads.
				this.cursorLoader.registerListener(0, this);
			} catch (final Exception ex) {
			}
		}
		// heartbeat loop keeps track of the schedule and the client connection
		this.heartbeatLoop = new ConnectionMonitor(this, this.scheduleDelay);
		// Starts with no schedule and state -1.
		this.heartbeatLoop.reset();
		// set up the component that abstracts communication with the player
		this.eventSender = new AppInfoMessageHandler(this, context, new ClientHandler(this), context);
		this.eventSender.bind();
		// prevent connection going stale
		removeCallbacks(this.refreshTask);
		postDelayed(this.refreshTask, 60 * 1000L);
		// start sending heartbeats to the client
		postDelayed(this.heartbeatTask, 30 * 1000L);
	}

	/**
	 * Unbinds before tearing down the loader. After this, eventSender and cursorLoader are null and
	 * no posted task or message is left queued. A failing wake lock release is ignored.
	 */
	public final void release() {
		if (this.eventSender != null) {
			this.eventSender.unbind();
		}
		this.eventSender = null;
		if (this.cursorLoader != null) {
			this.cursorLoader.unregisterListener(this);
			this.cursorLoader.cancelLoad();
			this.cursorLoader.stopLoading();
			this.cursorLoader.reset();
		}
		this.cursorLoader = null;
		// After release, heartbeatLoop and cursorLoader are null, so refreshCursor only sets
		// running.
		this.heartbeatLoop.reset();
		this.heartbeatLoop = null;
		removeCallbacksAndMessages(null);
		try {
			if (this.wakeLock != null) {
				this.wakeLock.release();
			}
		} catch (final Exception ex) {
		}
	}

	public final RefreshTask refreshTask = new RefreshTask(this);

	public final class RefreshTask implements Runnable {
		private final ServiceHandler owner;

		public RefreshTask(final ServiceHandler owner) {
			this.owner = owner;
		}

		/**
		 * Rebinds every 60 s; ClientHandler's message 20 pushes the next run back by a full
		 * minute.
		 */
		@Override
		public final void run() {
			// Keep player connection from going stale
			this.owner.eventSender.unbind();
			this.owner.eventSender.bind();
			this.owner.removeCallbacks(this.owner.refreshTask);
			this.owner.postDelayed(this.owner.refreshTask, 60 * 1000L);
		}
	};

	/**
	 * Sets running even when nothing loads. A load starts only with monitor, enabled uri and
	 * loader all present: forceLoad if the loader is already started, otherwise startLoading. Load
	 * failures are swallowed.
	 */
	public final void refreshCursor() {
		ClockSync.logTime(ClockSync.getLocalTime());
		this.running = true;
		if ((this.heartbeatLoop != null) && this.uriEnabled && (this.cursorLoader != null)) {
			try {
				if (this.cursorLoader.isStarted()) {
					this.cursorLoader.forceLoad();
				} else {
					this.cursorLoader.startLoading();
				}
			} catch (final Exception ex) {
			}
		}
	}

	public final void forward(final int which, final Message event) {
		// Sends a copy with only what changed, since the incoming Message is recycled once
		// handling returns; it is dropped silently if no sender exists.
		final Message copy = Message.obtain(event);
		copy.what = which;
		if (this.eventSender != null) {
		try {
			this.eventSender.send(copy);
		} catch (final Exception ex) {
		}
		}
	}

	public abstract void requestSync(final Integer dataId);

	public final ReceiverStarter receiverStarter = new ReceiverStarter(this);

	public final class ReceiverStarter implements Runnable {
		private final ServiceHandler owner;

		public ReceiverStarter(final ServiceHandler owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Reposts itself before the lookup, so it repeats every 5 s until its callbacks are
			// removed.
			this.owner.postDelayed(this.owner.receiverStarter, 5 * 1000L);
			final PlayerServiceClient client = this.owner.eventSender;
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.keenvision.receiver", "com.keenvision.kvconnect.KvReceiverService"));
			// Only looks up an existing pending intent for the receiver service
			PendingIntent.getService(client.context, (int) ClockSync.getLocalTime(), intent, PendingIntent.FLAG_NO_CREATE);
		}
	};

	public final void sendState() {
		// Checks run in order, so the first match wins: 2 disabled, 1 screen mode and hidden, 3 no
		// client, 0 otherwise. For example, enabled, in screen mode, hidden and with no client
		// gives 1, not 3. The counter rides along as arg2.
		int status = 0;
		if (!this.enabled) {
			status = 2;
		} else if (this.screenMode && !this.visible) {
			status = 1;
		} else if (!isClientConnected()) {
			status = 3;
		}
		final Message info = Message.obtain(null, 17, status, counter);
		if (this.eventSender != null) {
		try {
			this.eventSender.send(info);
		} catch (final Exception ex) {
		}
		}
	}

	public final boolean isClientConnected() {
		return ((this.clientMessenger != null) ? true : false);
	}

	public final void sendReport(final String json, final long ts, final boolean sightly) {
		// The report is message 0 with keys sm (screen mode), vm (video mode) and now (o base
		// time, b elapsed reference, k rate, t time zone); data, start and sightly are added only
		// for a non-null json.
		final Bundle data = new Bundle();
		// Include current settings
		data.putBoolean("sm", this.screenMode);
		data.putInt("vm", this.videoMode);
		long elapsedRef;
		long baseTime;
		double drift;
		String timeZone;
		// The four clock values are read under the clock's lock so they belong to the same
		// snapshot.
		synchronized (ClockSync.INSTANCE) {
			elapsedRef = ClockSync.INSTANCE.elapsedRef;
			baseTime = ClockSync.INSTANCE.baseTime;
			drift = ClockSync.INSTANCE.rate;
			timeZone = ClockSync.INSTANCE.timeZoneId;
		}
		final Bundle now = new Bundle();
		now.putLong("o", baseTime);
		now.putLong("b", elapsedRef);
		now.putDouble("k", drift);
		now.putString("t", timeZone);
		data.putBundle("now", now);
		// Include data when report not null
		if (json != null) {
			data.putString("data", json);
			data.putLong("start", ts);
			data.putBoolean("sightly", sightly);
		}
		// Deliver data to client
		sendToClient(obtainMessage(0, data));
	}

	public final SendTask sendTask = new SendTask(this);
	
	public final class SendTask implements Runnable {
		private final ServiceHandler owner;

		public SendTask(final ServiceHandler owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// While no client is connected, keep requesting syncs
			if (this.owner.enabled && this.owner.uriEnabled && !this.owner.isClientConnected() && (!this.owner.screenMode || this.owner.visible)) {
				// Reposts itself every 5 s only while the condition holds; connect (message 2)
				// removes it, and a false condition ends the loop.
				this.owner.removeCallbacks(this.owner.sendTask);
				this.owner.postDelayed(this.owner.sendTask, 5000);
				// For counter 4 the request carries 5; with skipNext set it carries null once.
				final Integer dataId = !this.owner.skipNext ? (this.owner.counter + 1) : null;
				this.owner.skipNext = false;
				this.owner.requestSync(dataId);
			}
		}
	}
	
	public final HeartbeatTask heartbeatTask = new HeartbeatTask(this);

	public final class HeartbeatTask implements Runnable {
		private final ServiceHandler owner;

		public HeartbeatTask(final ServiceHandler owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Heartbeat message 1 every 30 s; with no client connected, sendToClient drops it.
			this.owner.sendToClient(Message.obtain(null, 1));
			this.owner.postDelayed(this.owner.heartbeatTask, 30 * 1000L);
		}
	};

	/**
	 * Returns true only when delivery succeeded. A RemoteException counts as a disconnect: the
	 * messenger is cleared, state is reported, and sendTask is queued to run at once so sync
	 * requests resume.
	 */
	public final boolean sendToClient(final Message message) {
		// forward message to the client if the connection is established
		if (this.clientMessenger != null) {
			try {
				this.clientMessenger.send(message);
				return true;
			} catch (final RemoteException ex) {
				this.clientMessenger = null;
				sendState();
				removeCallbacks(this.sendTask);
				postDelayed(this.sendTask, 0);
			}
		}
		return false;
	}

	/**
	 * Queues one message 256 to reload the schedule at startLong, local clock time. It replaces
	 * any pending one.
	 */
	public final void scheduleSync(final long startLong) {
		try {
			ClockSync.logTime(ClockSync.getLocalTime());
			ClockSync.logTime(startLong);
			final Message cursorRefresh = obtainMessage(256, new Long(startLong));
			// Replace existing message
			removeMessages(256);
			// Remove a little from schedule rate;
			final long elapsedStart = ClockSync.toElapsedTime(startLong) - SystemClock.elapsedRealtime();
			// The delay is cut by 1/10000 so it fires slightly early, e.g. 100000 ms becomes
			// 99990. Integer division means delays under 10000 ms are not cut. Delays under 5 ms,
			// negatives included, become 5. Message 256 checks the time again on arrival.
			final long relativeStart = elapsedStart - (elapsedStart / 10000L);
			sendMessageDelayed(cursorRefresh, ((relativeStart < 5) ? 5 : relativeStart));
		} catch (final Exception ex) {
		}
	}

	public final RetryTask retryTask = new RetryTask(this);

	public final class RetryTask implements Runnable {
		private final ServiceHandler owner;

		public RetryTask(final ServiceHandler owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Only binds: unlike RefreshTask it neither unbinds first nor reposts itself.
			this.owner.eventSender.bind();
		}
	};

	public final void applySettings(final Message message) {
		// arg1 is the video mode and a non-zero arg2 turns screen mode on. Only a change is saved
		// (commit writes synchronously), reloaded and reported.
		final int nextMode = message.arg1;
		final boolean nextScreen = (message.arg2 != 0) ? true : false;
		if ((nextMode != this.videoMode) || (nextScreen != this.screenMode)) {
			this.videoMode = nextMode;
			this.screenMode = nextScreen;
			// Persist the new settings
			final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this.context);
			final SharedPreferences.Editor editor = config.edit();
			editor.putInt(this.context.getString(R.string.pref_videoMode), nextMode);
			editor.putBoolean(this.context.getString(R.string.pref_screenMode), nextScreen);
			editor.commit();
			refreshCursor();
			sendState();
		}
	}

	@Override
	public final void handleMessage(final Message event) {
		switch (event.what) {
			case 12:
			case 13:
			case 14: { // Forward player commands under the player's codes
				// Player commands are renumbered before forwarding: 12 stays 12, 13 becomes 22, 14
				// becomes 24.
				int code = 0;
				switch (event.what) {
					case 12:
						code = 12;
						break;
					case 13:
						code = 22;
						break;
					case 14:
						code = 24;
						break;
				}
				forward(code, event);
			} break;
			case 256: // Scheduled cursor refresh
				final Long start = (Long) event.obj;
				final long ts = ClockSync.getLocalTime(); 
				// Because scheduleSync fires slightly early, an early arrival is queued again
				// until local time reaches start.
				if (ts >= start) {
					refreshCursor();
				} else {
					// Requested start time hasn't arrived yet; reschedule cursor refresh
					scheduleSync(start);
				}
				break;
			case 2: // Remote client connected
				// Cache client messenger for communications
				this.clientMessenger = event.replyTo;
				removeCallbacks(this.sendTask);
				// arg1 is the client's schedule delay and arg2 its counter, or -1 to keep ours.
				int next = event.arg1;
				if (!this.enabled) {
					this.enabled = true;
				}
				sendState();
				// Save schedule delay when changed
				if (this.scheduleDelay != next) {
					final Context context = this.context;
					final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
					final SharedPreferences.Editor editor = config.edit();
					editor.putInt(context.getString(R.string.pref_scheduleDelay), next);
					editor.commit();
					this.heartbeatLoop.timeOffset = next;
				}
				// Clears the old schedule before refreshCursor reloads it at the end of this case.
				this.heartbeatLoop.reset();
				// Adopt the client's counter when given
				next = event.arg2;
				if (next != -1) {
					this.counter = next;
					sendState();
				}
				// Report current time base and settings to the client
				long elapsedRef;
				long baseTime;
				double drift;
				String timeZone;
				synchronized (ClockSync.INSTANCE) {
					elapsedRef = ClockSync.INSTANCE.elapsedRef;
					baseTime = ClockSync.INSTANCE.baseTime;
					drift = ClockSync.INSTANCE.rate;
					timeZone = ClockSync.INSTANCE.timeZoneId;
				}
				final Bundle data = new Bundle();
				final Bundle now = new Bundle();
				now.putLong("o", baseTime);
				now.putLong("b", elapsedRef);
				now.putDouble("k", drift);
				now.putString("t", timeZone);
				data.putBundle("now", now);
				data.putBoolean("loc", this.locationEnabled);
				if (this.clientBundle != null) {
					data.putBundle("tca", this.clientBundle);
				}
				// Message 16 carries the clock base, the location flag and the stored remote
				// configuration under tca, if any.
				sendToClient(obtainMessage(16, data));
				refreshCursor();
				break;
			case 3: // Remote client disconnected
				// A non-zero arg1 keeps sending enabled, and a non-zero arg2 sets skipNext.
				next = event.arg1;
				enabled = (next != 0) ? true : false;
				next = event.arg2;
				skipNext = (next != 0) ? true : false;
				removeCallbacks(this.sendTask);
				// If enabled, start requesting syncs
				if (enabled) {
					// With skipNext set, sync requests start at once with a null data id;
					// otherwise they start after 5 s. The messenger is cleared below before the
					// posted task runs on this looper, so the task sees no client.
					postDelayed(this.sendTask, (skipNext ? 0 : 5000));
				}
				this.clientMessenger = null;
				sendState();
				break;
			default:
				super.handleMessage(event);
		}
	}

}
