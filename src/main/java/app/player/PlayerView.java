/*
 * Shows screens built from a JSON schedule document and moves between them on navigation targets
 * and remote keys. load turns a document into an ElementNode through the ScreenSize scheduler. It
 * then either tears down and rebuilds the LayoutNode tree or, when the screen type matches,
 * updates the current node and lets ScreenSwitcher attach it on the next looper pass. navigate
 * rewrites a copy of the stored document for a PropertyValue target and loads it, keeping a short
 * history. handleKey maps key codes and typed digit sequences to such targets. The
 * FocusController, BitmapCache and FrameSource statics are shared with other code.
 */
package app.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.layout.BitmapCache;
import app.layout.FocusController;
import app.layout.FrameSource;
import app.layout.LayerView;
import app.layout.LayoutNode;
import app.layout.OverlaySurfaceView;
import app.layout.PropertyMap;
import app.layout.PropertyValue;
import app.layout.ViewPool;
import app.overlay.ScheduledOverlayView;

import app.util.CertificateStore;

import clock.ClockSync;

import com.keenvision.player.PlayerEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import overlay.model.ElementNode;

import playback.PlaybackView;

import schedule.ScreenSize;

public abstract class PlayerView extends FrameLayout {

    /**
     * Builds the ElementNode for a document in load. It is created in the constructor with
     * getSetScheduleDelay() and 2.
     */
    public ScreenSize scheduler;
    /**
     * Root node of the screen on display, or null after unload. Its state's type decides whether
     * load rebuilds the screen or reuses it.
     */
    public LayoutNode currentScreen = null;
    /**
     * Document reloaded unchanged by back and reset navigation. navigate copies it rather than
     * changing it.
     */
    public JSONObject data = null;
    public long dataTime = 0L;
    /**
     * Idle target taken from the "idl" key property. Every load restarts a countdown of its
     * priority seconds, after which applyRunnable navigates to it.
     */
    public PropertyValue pendingItem = null;
    /**
     * Digits typed so far for a "k_" lookup. It is empty when no entry is in progress.
     */
    public String customKey = "";
    /**
     * Cached entry window for typed digits. load and unload reset it so the next screen is
     * searched again.
     */
    public ScheduledOverlayView inputWindow = null;
    public PropertyMap mediaMap = null;
    public boolean sightly = false;
    /**
     * Up to 10 PropertyValue targets, oldest first. The last entry is the target on screen.
     */
    public ArrayList history = new ArrayList();
    /**
     * Last delayed key navigation, kept so that a newer key can cancel it before it runs.
     */
    private Runnable navigation = null;

    public final PendingRunnable applyRunnable;
    public final BundleListener bundleListener;
    public final KeyHideRunnable keyHideRunnable;

    public PlayerView(Context context) {
        super(context);

        // The cast throws ClassCastException unless the concrete subclass implements
        // PlayerEventHandler. The three helpers all call back into this same view.
        PlayerEventHandler handler = (PlayerEventHandler) this;
        PlayerListener listener = new PlayerListener(handler);

        applyRunnable = new PendingRunnable(handler);
        bundleListener = new BundleListener(handler);
        keyHideRunnable = new KeyHideRunnable(handler);

        if (ViewPool.instance == null) {
           ViewPool.instance = new ViewPool();
        }

        // The listener is static, so the most recently constructed PlayerView is the one
        // FrameSource reports to.
        FrameSource.listener = listener;
        this.scheduler = new ScreenSize(getSetScheduleDelay(), 2);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    public int getSetScheduleDelay() {
        return 1800;
    }

    public boolean getSightly() {
        return sightly;
    }

    public void setShedule(String schedule) {}

    public void onStateRestored(Bundle bundle) {}

    public void onDataReady(byte[] key, JSONArray playlist, Object data) {}

    public abstract void onFinished();

    /**
     * Does nothing for a null target. Kinds 0 to 3 are pushed on the history, and so is 7 after a
     * reset. Kind 6 steps back, 9 calls onFinished, and any other kind is ignored.
     */
    public static void navigate(final PlayerView player, PropertyValue next) {
        if (next == null) return;
        ArrayList history = player.history;
        int kind = next.kind;

        if (kind != 0 && kind != 1 && kind != 2 && kind != 3) {
            if (kind != 6) {
                if (kind != 7) {
                    if (kind == 9) {
                        player.onFinished();
                    }
                    return;
                }
                history.clear();
                player.load(player.data, player.dataTime, false, false);
                return;
            }
            // go back one step in the history
            int back = history.size() - 2;
            if (back < 0) {
                history.clear();
                player.load(player.data, player.dataTime, false, false);
                return;
            }
            history.remove(back + 1);
            next = (PropertyValue) history.get(back);
        } else {
            // Capping at 10 drops the oldest target first.
            if (history.size() >= 10) {
                history.remove(0);
            }
            history.add(next);
        }

        JSONObject previous = player.data;
        long now = ClockSync.getLocalTime();

        // A target applies only when a document has been loaded and the target carries a url.
        if (previous == null) return;
        String url = next.url;
        if (url == null) return;

        try {
            // The round trip through a string gives a separate object, so the edits below leave
            // player.data as it was.
            JSONObject copy = new JSONObject(previous.toString());
            String path = next.path;

            // A path must name an item of type "playlist". Its first zone with "ztyp" 1 gets a
            // single-entry table holding the url, and that item becomes the root. Without such a
            // zone nothing is loaded.
            if (path != null) {
                JSONObject items = copy.getJSONObject("items");
                JSONObject playlistItem = items.getJSONObject(path);
                if (!"playlist".equals(playlistItem.getString("type"))) {
                    return;
                }

                JSONArray zones = playlistItem.getJSONArray("zones");
                boolean found = false;

                for (int i = 0; i < zones.length(); i++) {
                    JSONObject zone = zones.getJSONObject(i);
                    if (zone.optInt("ztyp", 0) == 1) {
                        JSONObject tableEntry = new JSONObject();
                        tableEntry.put("id", url);
                        JSONArray table = new JSONArray();
                        table.put(tableEntry);
                        zone.put("table", table);
                        found = true;
                        break;
                    }
                }

                if (!found) return;
                copy.put("id", path);
            } else {
                // Without a path, the url itself is used as the root item id.
                copy.put("id", url);
            }

            // Loaded with the current local time and not in idle mode, so the screen switches at
            // once. Missing keys throw JSONException, and the navigation is then silently dropped.
            player.load(copy, now, false, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds and shows the screen for a document at the given time. A null document gives an empty
     * screen. On every call, focus and cached bitmaps are reset before the screen is rebuilt or
     * reused.
     */
    public final void load(JSONObject jsonObject, long time, boolean idleMode, boolean forceActive) {
        Context context = this.getContext();

        try {
            // Best effort. Failure to delete the WebView data directory does not stop the load.
            File webViewCache = new File(context.getApplicationInfo().dataDir + "/app_webview/");
            CertificateStore.deleteRecursive(webViewCache);
        } catch (Exception ignored) {
        }

        PropertyValue navigationTarget = pendingItem;
        // Example: a pending item with priority 30 re-posts applyRunnable after 30000 ms. A later
        // load cancels that and starts over, so the idle target fires only after 30 s without a
        // load.
        int delaySeconds = navigationTarget != null ? navigationTarget.priority : 0;

        PendingRunnable runnable = this.applyRunnable;
        removeCallbacks(runnable);
        if (delaySeconds > 0) {
            postDelayed(runnable, delaySeconds * 1000);
        }

        mediaMap = null;
        boolean enabled = true;
        ElementNode state = null;

        if (jsonObject != null) {
            PropertyMap[] mapOut = new PropertyMap[] { null };
            ScreenSize scheduler = this.scheduler;

            ClockSync.logDateTime(time);
            try {
                JSONObject items = jsonObject.getJSONObject("items");
                String rootId = jsonObject.getString("id");
                // The root item is looked up by the document's "id". buildScreen writes the media
                // map into mapOut[0], and any failure falls back to an empty ElementNode.
                state = scheduler.buildScreen(jsonObject, items.getJSONObject(rootId), rootId, time, mapOut);
            } catch (Exception ignored) {
            }
            if (state == null) state = new ElementNode();
            this.mediaMap = mapOut[0];
            this.sightly = jsonObject.optBoolean("sightly");
        } else {
            state = new ElementNode();
            this.sightly = false;
        }

        // A schedule load from the service (idleMode, with sightly or forceActive) waits for its slot;
        // the player's own loads switch at once.
        if (idleMode && (this.getSightly() || forceActive)) {
            enabled = false;
        }

        // Removes the focus border from its container and forgets the last focus rectangle before
        // screens change.
        FocusController controller = FocusController.instance;
        ViewGroup parent = controller.container;
        View border = controller.overlay;
        controller.container = null;
        controller.overlay = null;
        if (parent != null && border != null) {
            try {
                border.setVisibility(View.GONE);
                parent.removeView(border);
            } catch (Exception ignored) {
            }
        }

        controller.lastRect = null;

        BitmapCache bitmapCache = BitmapCache.INSTANCE;
        // Bitmaps of the outgoing screen are recycled, so no view may still draw them after this
        // point.
        bitmapCache.recycleAll();

        LayoutNode currentNode = this.currentScreen;
        int currentType = (currentNode != null && currentNode.state != null) ? currentNode.state.type : 0;
        ElementNode.logType(currentType);
        ElementNode.logType(state.type);

        // A current type of 0, meaning no screen or a state of type 0, always forces a full
        // rebuild, as does any change of type.
        if (currentType == 0 || currentType != state.type) {
            // unload clears mediaMap, so the map just built is kept and put back.
            PropertyMap keys = this.mediaMap;
            this.unload();
            this.mediaMap = keys;
            LayoutNode layoutNode = new LayoutNode();
            layoutNode.marginTop = 0;
            layoutNode.marginLeft = 0;
            // The root node takes this view's current size, which is zero before the first layout
            // pass.
            layoutNode.width = this.getWidth();
            layoutNode.height = this.getHeight();
            layoutNode.context = this.getContext();
            layoutNode.parent = null;
            layoutNode.update(state);
            // Lets a finished video surface hand its bundle to onStateRestored.
            layoutNode.listener = bundleListener;
            layoutNode.attachView();

            this.currentScreen = layoutNode;
            this.inputWindow = null;

            // The playback container is mounted when present, otherwise the layer view.
            FrameLayout mountPoint = layoutNode.container;
            if (mountPoint == null) mountPoint = layoutNode.view;
            if (mountPoint != null) this.addView(mountPoint);

            ElementNode shown = this.currentScreen.state;
            ElementNode.logType(shown != null ? shown.type : 0);
            LayoutNode screen = this.currentScreen;
            if (screen != null) {
                FocusController focus = FocusController.instance;
                focus.container = this;
                focus.focusNearest();
                // enabled is false only for idle-mode loads that wait for their slot.
                screen.propagateEnabled(enabled);
            }
        } else {
            // same screen type: reuse the current node and switch on the next loop pass
            currentNode.update(state);
            state.dump();
            // getHandler() is null while this view is not attached to a window, so this branch
            // needs an attached view.
            this.getHandler().post(new ScreenSwitcher(currentNode, enabled));
            state.dump();
        }
    }

    /**
     * Does nothing without a current screen. Otherwise it releases the node tree, recycles
     * bitmaps, clears the focus border and removes every child view.
     */
    public final void unload() {
        LayoutNode current = this.currentScreen;
        if (current != null) {
            current.release();
            BitmapCache bitmapCache = BitmapCache.INSTANCE;
            bitmapCache.recycleAll();
            this.currentScreen = null;
            this.inputWindow = null;
            this.mediaMap = null;
            FocusController controller = FocusController.instance;
            ViewGroup parent = controller.container;
            View border = controller.overlay;
            controller.container = null;
            controller.overlay = null;
            if (parent != null && border != null) {
                try {
                    border.setVisibility(View.GONE);
                    parent.removeView(border);
                } catch (Exception ignored) {
                }
            }
            controller.lastRect = null;
            removeAllViews();
        }
    }

    /**
     * Asks the layer view first and the playback container second. Returns null when there is no
     * screen or neither is present.
     */
    public JSONArray getNowPlaying() {
        JSONArray result = null;
        LayoutNode screen = this.currentScreen;
        if (screen != null) {
            LayerView overlay = screen.view;
            if (overlay != null) {
                result = overlay.getNowPlaying();
            } else {
                PlaybackView playback = screen.container;
                if (playback != null) {
                    result = playback.getNowPlaying();
                }
            }
        }
        return result;
    }

    /**
     * Returns whether the key was consumed. A direct match on the key code navigates at once. A
     * typed character extends the custom key, and an exact "k_" match navigates after 500 ms. Any
     * other key clears the entry and returns false.
     */
    public final boolean handleKey(int keyCode, char ch, PropertyMap properties) {
        // A negative key code is looked up under "ct".
        String key = keyCode >= 0 ? Integer.toString(keyCode) : "ct";
        PropertyValue property = properties.get(key);
        int delay;

        if (property != null) {
            OverlaySurfaceView overlay = FocusController.instance.overlay;
            if (overlay != null) {
                overlay.requestDraw(null, 2);
            }
            this.clearCustomKey();
            // A direct match navigates on the next looper pass with no wait.
            delay = 0;
        } else {
            // typed digits build up a custom key looked up as "k_<digits>"
            String currentKey = this.customKey + ch;
            String lookup = "k_" + currentKey;
            // Prefix search: with "k_12" defined, typing '1' gives "k_1", which matches as a
            // prefix. The key is kept, and true is returned even though "k_1" itself is absent.
            Iterator iterator = properties.entrySet().iterator();
            boolean found = false;
            while (iterator.hasNext()) {
                if (((String) ((Map.Entry) iterator.next()).getKey()).startsWith(lookup)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                String finalKey = "k_" + currentKey;
                property = properties.get(finalKey);
                this.setCustomKey(currentKey);
                if (property == null) {
                    return true;
                }
                // The wait leaves time for a longer key sharing this prefix to replace the
                // navigation.
                delay = 500;
            } else {
                // No property starts with the typed digits, so the entry is dropped and the key is
                // left to other handlers.
                this.clearCustomKey();
                return false;
            }
        }

        PropertyValue idl = properties.get("idl");
        if (idl != null) {
            // This target is picked up by the next load's idle countdown.
            this.pendingItem = idl;
        }

        PropertyValue target = property;
        // A newer match replaces a navigation still waiting, so "k_12" does not also go to "k_1".
        this.removeCallbacks(this.navigation);
        this.navigation = new Runnable() {
            @Override
            public void run() {
                PlayerView.navigate(PlayerView.this, target);
            }
        };
        this.postDelayed(this.navigation, delay);
        return true;
    }

    /**
     * Returns the first prepared child overlay, or null without a screen of zones.
     */
    private ScheduledOverlayView getInputWindow() {
        // Only the first child whose layer view is prepared is used, and it is cast to
        // ScheduledOverlayView.
        LayoutNode current = this.currentScreen;
        ScheduledOverlayView result = null;
        if (current == null || current.children == null) return null;
        Iterator iterator = current.children.iterator();

        while (iterator.hasNext()) {
            LayerView overlay = ((LayoutNode) iterator.next()).view;
            if (overlay != null && overlay.isPrepared()) {
                result = (ScheduledOverlayView) overlay;
                break;
            }
        }

        this.inputWindow = result;
        return result;
    }

    /**
     * Each call cancels the pending hide and, for a non-empty key, starts a fresh 3 s timer.
     */
    private void setCustomKey(String key) {
        this.customKey = key;
        KeyHideRunnable runnable = this.keyHideRunnable;
        this.removeCallbacks(runnable);

        int durationMs = 3000;
        ScheduledOverlayView inputView;
        int visibility;

        // An empty key hides the entry window. A typed key shows it and clears it 3 s after the
        // last key.
        if (key.isEmpty()) {
            inputView = this.inputWindow;
            visibility = View.GONE;
            // Clearing does not search for a window, so only an already cached one is hidden.
            if (inputView == null) return;
        } else {
            this.postDelayed(runnable, durationMs);
            inputView = this.inputWindow;
            if (inputView == null) {
                inputView = this.getInputWindow();
            }
            if (inputView == null) return;
            visibility = View.VISIBLE;
            inputView.setText(key);
        }

        inputView.setVisibility(visibility);
    }

    public final void clearCustomKey() {
        this.setCustomKey("");
    }

    /**
     * Finishes a same-type load on a later looper pass. It attaches the updated node, refocuses
     * and applies the enabled flag chosen by load.
     */
    public final class ScreenSwitcher implements Runnable {

        public LayoutNode screen;
        public final boolean showing;

        @Override
        public final void run() {
            PlayerView playerView = PlayerView.this;
            // Asks the runtime for a collection before the updated views attach.
            System.gc();
            this.screen.attachView();
            playerView.inputWindow = null;
            // The node reference is dropped after attaching, so a second run would throw
            // NullPointerException.
            this.screen = null;

            LayoutNode current = playerView.currentScreen;
            if (current != null) {
                FocusController controller = FocusController.instance;

                controller.container = playerView;
                controller.focusNearest();
                current.propagateEnabled(this.showing);
            }
        }

        public ScreenSwitcher(LayoutNode screen, boolean showing) {
            this.screen = screen;
            this.showing = showing;
        }
    }
}
