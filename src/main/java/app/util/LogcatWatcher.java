/*
 * Starts a background thread in its constructor that runs watchCommand and passes each output line
 * to listener until about two seconds have passed. It then clears the log with "logcat -c",
 * destroys both processes and sets listener to null, which also happens after an error.
 */
package app.util;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class LogcatWatcher {
    public static final String[] clearCommand;
    public final long deadline;
    public volatile Listener listener;
    public final String[] watchCommand;

    static {
        clearCommand = new String[]{"logcat", "-c"};
    }

    public interface Listener {
        void onLine(String line);
    }

    public LogcatWatcher(String[] logcatCmd, Listener listener) {
        this.listener = listener;
        this.watchCommand = logcatCmd;
        // Deadline is two seconds after construction, measured on the elapsedRealtime clock.
        this.deadline = SystemClock.elapsedRealtime() + 2000;
        // Reads the watched log until the deadline passes, then clears the log buffer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(LogcatWatcher.this.watchCommand);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while (!Thread.currentThread().isInterrupted()) {
                        // ready() avoids blocking in readLine, so the deadline can still be
                        // checked when there is no output.
                        if (reader.ready()) {
                            String line = reader.readLine();
                            if (LogcatWatcher.this.listener != null) {
                                LogcatWatcher.this.listener.onLine(line);
                            }
                        } else {
                            long remaining = LogcatWatcher.this.deadline - SystemClock.elapsedRealtime();
                            if (remaining <= 0) {
                                break;
                            }
                            // Sleeps for the whole remaining time; built at t=0 with no output
                            // until t=500, it sleeps to t=2000 and then reads whatever is ready
                            // before stopping.
                            Thread.sleep(remaining);
                        }
                    }
                    reader.close();
                    Process clear = Runtime.getRuntime().exec(LogcatWatcher.clearCommand);
                    clear.waitFor();
                    clear.destroy();
                    p.destroy();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                LogcatWatcher.this.listener = null;
            }
        }).start();
    }
}
