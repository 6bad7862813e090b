package app.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import clock.ClockSync;
import org.json.JSONObject;
import player.TimeSnapshot;

/**
 * Every exception is swallowed so a malformed message cannot stop this looper.
 */
public final class ClientHandler extends Handler {
	public boolean synced = true;
	public final ServiceHandler service;

	public ClientHandler(final ServiceHandler service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(final Message message) {
		try {
			switch (message.what) {
				// Falls through to case 2, so obj must also be a time snapshot bundle. synced
				// stays true, which forces a cursor refresh below.
				case 16: { // Settings received from player
					final Bundle data = (Bundle) message.obj;
					boolean nextLoc = data.getBoolean("loc");
					this.service.locationEnabled = nextLoc;
					final int locMode = nextLoc ? 1 : 0;
					this.service.sendToClient(this.service.obtainMessage(4, locMode , 0));
					boolean nextUri = data.getBoolean("uri");
					if (this.service.uriEnabled != nextUri) {
						this.service.uriEnabled = nextUri;
						// Reload the schedule once the uri is enabled
						if (nextUri) {
							this.service.refreshCursor();
						}
					}
					this.service.sendState();
					// Pass the remote configuration on in its own message
					this.service.clientBundle = data.getBundle("tca");
					this.service.sendToClient(this.service.obtainMessage(5, 0, 0, this.service.clientBundle));
					this.synced = true;
				}
				// fall through to the time sync
				case 2: // Time snapshot from the player
				try {
					final TimeSnapshot time = new TimeSnapshot((Bundle) message.obj);
					// Check for drift
					final double next = time.rate;
					long elapsedRef;
					long baseTime;
					double current;
					synchronized (ClockSync.INSTANCE) {
						elapsedRef = ClockSync.INSTANCE.elapsedRef;
						baseTime = ClockSync.INSTANCE.baseTime;
						current = ClockSync.INSTANCE.rate;
					}
					final long before = ClockSync.getLocalTime();
					ClockSync.setSnapshot(time);
					final long after = ClockSync.getLocalTime();
					ClockSync.logTime(before);
					ClockSync.logTime(after);
					final long ts = SystemClock.elapsedRealtime();
					// Both time bases are projected to the same elapsed instant, e.g. rate 1.0,
					// base 5000 at elapsed 1000, read at 3000 gives 7000. A new projection of 7060
					// loses 60 ms, over 50, so content reloads.
					final long from = Math.round(current * (ts - elapsedRef)) + baseTime;
					final long to = Math.round(next * (ts - time.elapsedRef)) + time.baseTime;
					final long lost = Math.abs(from - to);
					// Don't restart content based on minor sync issues
					if ((lost > 50) || this.synced) {
						this.service.refreshCursor();
						this.synced = false;
					} else {
						// Small drift only returns the adopted snapshot to the client.
						this.service.sendToClient(obtainMessage(2, ClockSync.snapshot().toBundle()));
					}
				} catch (final Exception ex) {
				}
				break;
				case 3: // Client heartbeat, nothing to do
					break;
				// An unparsable request is answered with its error message. Any parsable one gets
				// an empty "data" object.
				case 10: { // Reply to a JSON request from the player
					try {
						final Bundle data = (Bundle) message.obj;
						// Parse the request
						new JSONObject(data.getString("j"));
					} catch (final Exception ex1) {
						try {
							// Report the parse error
							final JSONObject error = new JSONObject();
							error.put("message", ex1.getMessage());
							final JSONObject contents = new JSONObject();
							contents.put("err", error);
							this.service.eventSender.sendJson(message, contents);
						} catch (final Exception ex2) {
						}
						break;
					}
					try {
						// A non-empty json object is sent back
						final JSONObject contents = new JSONObject();
						contents.put("data", new JSONObject());
						this.service.eventSender.sendJson(message, contents);
					} catch (final Exception ex1) {
					}
				} break;
				case 12: // Relay open commands to the client
					final Message notify = Message.obtain(message);
					notify.what = 12;
					// -1 delivered, 0 no client, 1 hidden in screen mode. Only non-negative
					// results go back as "serr".
					int result = 0;
					if ((this.service.visible || !this.service.screenMode)) {
						if (this.service.sendToClient(notify)) {
							result = -1;
						}
					} else {
						result = 1;
					}
					// Report to the player when the relay did not go through
					if (result >= 0) {
						final Bundle val = new Bundle();
						val.putInt("serr", result);
						final Message status = Message.obtain(null, 12, message.arg1, message.arg2, val);
						if (this.service.eventSender != null) {
							this.service.eventSender.send(status);
						}
					}
					break;
				case 14: // Settings changed by the player
					this.service.applySettings(message);
					break;
				case 15: { // Location setting changed
					boolean nextLoc = (message.arg1 != 0) ? true : false;
					this.service.locationEnabled = nextLoc;
					service.sendToClient(this.service.obtainMessage(4, nextLoc ? 1 : 0, 0));
				} break;
				case 22: // Remote configuration update
					// Stores the bundle and forwards it in one step.
					this.service.sendToClient(this.service.obtainMessage(5, 0, 0, this.service.clientBundle = (Bundle) message.obj));
					break;
				case 20: // Postpone the connection refresh
					this.service.removeCallbacks(this.service.refreshTask);
					this.service.postDelayed(this.service.refreshTask, 60 * 1000L);
					break;
				case 19: // Re-enable sending and resume immediately
					// Drops a pending run so ResumeTask's direct run is not doubled.
					this.service.removeCallbacks(this.service.sendTask);
					this.service.post(new ResumeTask(this.service));
					break;
				case 21: // Toggle uri enabled status
					final boolean enable = message.arg1 != 0 ? true : false;
					// No-op when unchanged, so an enabled uri does not reload twice.
					if (this.service.uriEnabled == enable) {
						break;
					}
					this.service.uriEnabled = enable;
					// Reload the schedule once the uri is enabled
					if (enable) {
						this.service.refreshCursor();
					}
					break;
				default:
					super.handleMessage(message);
			}
		} catch (final Exception ex) {
		}
	}
}
