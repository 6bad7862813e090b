/*
 * A Runnable whose run returns at once, doing nothing.
 */
package com.keenvision.player;

public final class NoOpRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
