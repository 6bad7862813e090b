/*
 * Holds the playback service's schedule state and reacts to visibility changes reported by the
 * schedule controller base class. onStateChanged records visibility on the owning service and,
 * while no client is connected, asks the service to request a sync; otherwise, in screen mode, it
 * tells the client the visibility. reset empties the loaded schedule.
 */
package app.playback;

import app.player.ScheduleController;

public final class ConnectionMonitor extends ScheduleController {
	public final ServiceHandler owner;
	public ScheduleListener scheduleListener;

	public interface ScheduleListener {
		void onScheduleChanged(String json, long start, boolean sightly);
	}

	public ConnectionMonitor(final ServiceHandler owner, final int scheduleDelay) {
		super(scheduleDelay);
		this.owner = owner;
	}

	@Override
	public final void onStateChanged(final boolean visible) {
		final boolean screenMode = this.owner.screenMode;
		final boolean connected = this.owner.isClientConnected();
		if (this.owner.visible != visible) {
			this.owner.visible = visible;
			if (this.owner.screenMode) {
				this.owner.sendState();
			}
		}
		// The sync request needs no client, an enabled uri, and either screen mode off or the view
		// visible; otherwise, in screen mode, message 3 carries arg1 1 for visible and 0 for
		// hidden.
		if (!connected && this.owner.uriEnabled && (!screenMode || visible)) {
			this.owner.requestSync(null);
		} else if (screenMode) {
			// Send current status if screen mode selected
			this.owner.sendToClient(this.owner.obtainMessage(3, visible ? 1 : 0, 0));
		}
	}

	/**
	 * Drops pending schedule callbacks and the loaded schedule with its levels.
	 */
	public final void reset() {
		// -1 matches the service's initial state value.
		this.owner.state = -1;
		this.handler.removeCallbacksAndMessages(null);
		this.scheduleJson = null;
		this.itemIds.clear();
		this.startTimes.clear();
		this.nextAlarm = null;
	}
}
