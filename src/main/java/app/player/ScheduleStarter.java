/*
 * Runnable that recomputes the top schedule level. That also queues the messages for every later
 * schedule change.
 */
package app.player;

import app.playback.ConnectionMonitor;

public final class ScheduleStarter implements Runnable {
    public final ScheduleController controller;

    public ScheduleStarter(ConnectionMonitor controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.advance(0, 0);
    }
}
