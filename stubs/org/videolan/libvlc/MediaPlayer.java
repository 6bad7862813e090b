// Stand-in for libVLC for Android (org.videolan.libvlc), which needs its native libraries and
// cannot run here. Only what video.VideoPlayer uses, shaped as it calls it. It opens what it is
// given (a missing file or unreachable host fails with EncounteredError), reads an MP4's video
// size for the layout report, draws into the Surface it is given, and reports Buffering, Playing
// and PositionChanged on the looper of the thread that created it. It decodes nothing.
package org.videolan.libvlc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Simulates a player that checks whether media can be opened and reports events, decoding nothing.
 * play() opens the media once: local files, descriptors and content Uris at once, network hosts by
 * a TCP connect on their own thread. onOpened then fires Buffering and Playing, reports the video
 * size read from an MP4 'tkhd' box to the layout listener, and repeats a tick every 250 ms that
 * fires PositionChanged, or Buffering while not playing. Events go to the creating thread's looper
 * and are dropped once setMedia or release has bumped generation. Playing only paints the Surface
 * black.
 */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int EncounteredError = 266;
        public static final int PositionChanged = 268;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    /** Output of the player: the Surface, the window size and the layout listener. */
    public final class VideoOutput implements IVLCVout {
        public Surface surface;
        public int windowWidth, windowHeight;
        public OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            surface = videoSurface;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            layoutListener = listener;
            if (opened)
                postLayout();
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public boolean areViewsAttached() {
            return layoutListener != null;
        }
    }

    protected AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
    };
    protected VideoOutput mWindow = new VideoOutput();

    public static final long TICK_MS = 250;

    public final LibVLC libVLC;
    public final Handler handler;
    public EventListener listener;
    public Media media;
    public boolean opening, opened, playing, released, audioRegistered;
    /** Set once the first play() of a media ran under --start-paused. */
    public boolean startedPaused;
    public int volume = 100;
    public int videoWidth, videoHeight;
    /** Bumped by setMedia and release, so results of an older open are dropped. */
    public int generation;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (released || !opened)
                return;
            fire(playing ? Event.PositionChanged : Event.Buffering);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return mWindow;
    }

    public void setMedia(Media media) {
        this.media = media;
        generation++;
        opening = false;
        opened = false;
        playing = false;
        startedPaused = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Always reports success here, whatever the index, while libVLC returns whether the native
     * track change worked.
     */
    public boolean setAudioTrack(int index) {
        return true;
    }

    public void play() {
        Media m = media;
        if (released || m == null || playing)
            return;
        if (!audioRegistered) {
            audioRegistered = true;
            try {
                registerAudioPlugV23(true);
            } catch (RuntimeException ignored) {
            }
        }
        if (!opened) {
            if (opening)
                startedPaused = true;
            else {
                opening = true;
                open(m, generation);
            }
            return;
        }
        start();
    }

    /**
     * Only clears the flag, so no Paused event follows, unlike libVLC, which reports Paused once
     * playback stops; the tick keeps firing, now as Buffering.
     */
    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Stores any value and returns 0, whereas libVLC returns -1 for a volume it rejects.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void release() {
        if (released)
            return;
        released = true;
        generation++;
        playing = false;
        handler.removeCallbacks(tick);
        if (audioRegistered) {
            try {
                registerAudioPlugV23(false);
            } catch (RuntimeException ignored) {
            }
        }
        if (media != null)
            System.out.println("libvlc: release " + media);
    }

    protected void registerAudioPlugV23(boolean register) {
    }

    /** Files and descriptors are checked here; a network source is reached from its own thread. */
    public void open(final Media m, final int gen) {
        Uri uri = m.uri;
        String scheme = uri != null ? uri.getScheme() : null;
        if (uri == null || scheme == null || "file".equals(scheme) || "content".equals(scheme)
                || "android.resource".equals(scheme)) {
            String error = probeLocal(m);
            onOpened(m, gen, error);
            return;
        }
        new Thread("libvlc-open") {
            @Override
            public void run() {
                final String error = probeNetwork(m.uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(m, gen, error);
                    }
                });
            }
        }.start();
    }

    public void onOpened(Media m, int gen, String error) {
        if (gen != generation || released)
            return;
        opening = false;
        if (error != null) {
            System.out.println("libvlc: cannot open " + m + ": " + error);
            fire(Event.EncounteredError);
            return;
        }
        opened = true;
        System.out.println("libvlc: open " + m + describe(m));
        fire(Event.Buffering);
        postLayout();
        fire(Event.Playing);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        if (libVLC.hasOption("--start-paused") && !startedPaused) {
            startedPaused = true;
            return;
        }
        start();
    }

    public void start() {
        playing = true;
        System.out.println("libvlc: play " + media);
        Surface s = mWindow.surface;
        if (s != null && s.isValid()) {
            try {
                Canvas c = s.lockCanvas(null);
                c.drawColor(Color.BLACK);
                s.unlockCanvasAndPost(c);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void fire(int type) {
        final Event event = new Event(type);
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null && !released && gen == generation)
                    l.onEvent(event);
            }
        });
    }

    /** Reports the video size, or nothing for media without a known video track. */
    public void postLayout() {
        final int w = videoWidth, h = videoHeight;
        if (w <= 0 || h <= 0)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IVLCVout.OnNewVideoLayoutListener l = mWindow.layoutListener;
                if (l != null && !released)
                    l.onNewVideoLayout(mWindow, w, h, w, h, 1, 1);
            }
        });
    }

    public static String describe(Media m) {
        StringBuilder b = new StringBuilder();
        for (String o : m.options)
            b.append(' ').append(o);
        return b.toString();
    }

    public String probeLocal(Media m) {
        try {
            if (m.fd != null) {
                if (!m.fd.valid())
                    return "invalid file descriptor";
                readVideoSize(new FileInputStream(m.fd).getChannel());
                return null;
            }
            String scheme = m.uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File f = new File(m.uri.getPath());
                if (!f.isFile() || !f.canRead())
                    return "no such file " + f;
                try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                    readVideoSize(r.getChannel());
                }
                return null;
            }
            try (ParcelFileDescriptor pfd = libVLC.context.getContentResolver().openFileDescriptor(m.uri, "r")) {
                if (pfd == null)
                    return "no provider for " + m.uri;
                readVideoSize(new FileInputStream(pfd.getFileDescriptor()).getChannel());
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    public static String probeNetwork(Uri uri) {
        String host = uri.getHost();
        if (host == null)
            return "no host in " + uri;
        int port = uri.getPort();
        if (port < 0)
            port = "https".equals(uri.getScheme()) ? 443 : ("rtsp".equals(uri.getScheme()) ? 554 : 80);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return null;
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    /** Finds the first MP4 track header ('tkhd') with a non-zero width and keeps its size. */
    public void readVideoSize(FileChannel ch) throws IOException {
        videoWidth = videoHeight = 0;
        long size = ch.size();
        ByteBuffer buf = ByteBuffer.allocate(1 << 16);
        for (long pos = 0; pos < size; pos += buf.capacity() - 3) {
            buf.clear();
            int n = ch.read(buf, pos);
            if (n < 4)
                break;
            byte[] a = buf.array();
            for (int i = 0; i + 3 < n; i++) {
                if (a[i] != 't' || a[i + 1] != 'k' || a[i + 2] != 'h' || a[i + 3] != 'd')
                    continue;
                long box = pos + i - 4;
                ByteBuffer head = ByteBuffer.allocate(1);
                ch.read(head, box + 8);
                long at = box + (head.get(0) == 1 ? 96 : 84);
                ByteBuffer wh = ByteBuffer.allocate(8);
                if (ch.read(wh, at) < 8)
                    continue;
                int w = wh.getInt(0) >>> 16, h = wh.getInt(4) >>> 16;
                if (w > 0 && h > 0) {
                    videoWidth = w;
                    videoHeight = h;
                    return;
                }
            }
        }
    }
}
