/*
 * Posted to resume sending: enables the service, sets the counter to -1 and runs the send task if
 * no client is connected, then zeroes the counter and reports state.
 */
package app.playback;

public final class ResumeTask implements Runnable {
	public final ServiceHandler owner;

	public ResumeTask(final ServiceHandler handler) {
		this.owner = handler;
	}

	@Override
	public final void run() {
		this.owner.enabled = true;
		if (!this.owner.isClientConnected()) {
			this.owner.counter = -1;
			this.owner.sendTask.run();
		}
		this.owner.counter = 0;
		this.owner.sendState();
	}
}
