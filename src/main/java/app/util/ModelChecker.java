/*
 * Checks whether Build.MODEL is one of four listed models. If it is, it stores logcat arguments
 * and a LogcatWatcher listener that posts a MemoryPressureTeardown to the MainActivity handler
 * whenever a line contains the decoder-failure text.
 */
package app.util;

import android.os.Build;

import app.playback.MemoryPressureTeardown;
import com.keenvision.player.MainActivity;

public final class ModelChecker {
    public static final class ModelRule {
        public final String model;
        public ModelRule(String str) {
            this.model = str;
        }
    }

    private final class WatchListener implements LogcatWatcher.Listener {
        private final String[] patterns;
        private final ModelCheckCallback callback;

        private WatchListener(String[] patterns, ModelCheckCallback callback) {
            this.patterns = patterns;
            this.callback = callback;
        }

        @Override
        public void onLine(String line) {
            for (String pattern : patterns) {
                if (line.contains(pattern)) {
                    // The callback must be a MainActivity, or this cast throws; a teardown is
                    // posted once for each matching pattern.
                    MainActivity activity = (MainActivity) callback;
                    activity.handler.post(new MemoryPressureTeardown(activity));
                }
            }
        }
    }

    public interface ModelCheckCallback {
    }

    public static volatile ModelChecker instance;
    public volatile LogcatWatcher.Listener activeListener;
    public volatile String[] logcatArgs;
    public volatile long timestamp;

    public ModelChecker() {
    }

    // Prepares the logcat arguments and listener when the device is one of the listed models.
    public final boolean isUnsupportedModel(ModelCheckCallback waiter) {
        ModelRule[] modelList = new ModelRule[]{
                new ModelRule("ITMS-KV11"),
                new ModelRule("ITMS-KV15PRO"),
                new ModelRule("ITMS-Flex11"),
                new ModelRule("ITMS-Flex15")
        };
        boolean listed = false;
        for (ModelRule rule : modelList) {
            // Exact, case-sensitive comparison with the model string.
            if (Build.MODEL.equals(rule.model)) {
                listed = true;
                break;
            }
        }
        if (!listed) {
            // Unlisted models leave logcatArgs and activeListener unchanged.
            return false;
        }
        String[] patterns = new String[]{"libvlc decoder: failed to create video output"};
        // Shows only VLC error lines, silences all other tags, prints raw messages and keeps lines
        // matching the -e expression.
        this.logcatArgs = new String[]{"logcat", "VLC:E", "*:S", "-v", "raw", "-e", "decoder\\: failed"};
        this.activeListener = new WatchListener(patterns, waiter);
        return true;
    }
}
