/*
 * Runs Handler-based work on its own looper thread and accepts posts before that looper exists.
 * postOrQueue posts straight to the handler once it is set, or otherwise adds a PendingTask to the
 * pending list. onLooperPrepared creates the handler, nulls pending and replays the queue while
 * holding the list's lock. A poster holding that same lock therefore either sees the handler or
 * has its task added before the replay. When the loop ends, run drops any leftover entries and
 * calls onWork.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;

// Tasks posted before the looper is ready are queued and flushed in onLooperPrepared.
public abstract class DeferredHandlerThread extends HandlerThread implements Handler.Callback {
    /**
     * Non-null until the looper is prepared; null afterwards marks that the handler is ready.
     */
    public ArrayList<PendingTask> pending = new ArrayList();
    public Handler handler = null;

    public static final class PendingTask {
        public long delayMillis = 0L;
        public ThreadTask task;
        public Message message;

        public PendingTask(ThreadTask task, Message message) {
            this.task = task;
            this.message = message;
            this.delayMillis = 0L;
        }
    }

    /**
     * owner is set just before posting, so onExecute receives the thread that ran it.
     */
    public static abstract class ThreadTask<T extends DeferredHandlerThread> implements Runnable {
        public T owner;

        public abstract void onExecute(T t);

        @Override
        public final void run() {
            onExecute(this.owner);
        }
    }

    public final void postOrQueue(ThreadTask runnable, Message m) {
        ArrayList<PendingTask> queue = this.pending;
        // Fast path once pending is null; posts are silently dropped if the handler is still null.
        if (queue == null) {
            Handler h = this.handler;
            if (h != null) {
                if (runnable != null) {
                    runnable.owner = this;
                    h.postDelayed(runnable, 0);
                } else {
                    h.sendMessageDelayed(m, 0);
                }
            }
            return;
        }
        // Same lock as onLooperPrepared; the handler is checked again here so a task cannot be
        // queued after the replay has finished.
        synchronized (queue) {
            Handler h = this.handler;
            if (h != null) {
                if (runnable != null) {
                    runnable.owner = this;
                    h.postDelayed(runnable, 0);
                } else {
                    h.sendMessageDelayed(m, 0);
                }
            } else {
                queue.add(new PendingTask(runnable, m));
            }
        }
    }

    public void onPrepared() {
    }

    public Handler createHandler() {
        return new Handler(getLooper(), this);
    }

    public DeferredHandlerThread(String name) {
        super(name);
    }

    @Override
    public void onLooperPrepared() {
        // onPrepared runs before the handler exists, so a subclass can set state that
        // createHandler relies on.
        onPrepared();
        ArrayList<PendingTask> queue = this.pending;
        synchronized (queue) {
            Handler h = createHandler();
            this.handler = h;
            this.pending = null;
            for (int i = 0; i < queue.size(); i++) {
                PendingTask p = queue.get(i);
                if (p.task != null) {
                    p.task.owner = this;
                    h.postDelayed(p.task, p.delayMillis);
                } else {
                    h.sendMessageDelayed(p.message, p.delayMillis);
                }
                // Clears references so replayed tasks and messages are not held by the cleared
                // list.
                p.message = null;
                p.task = null;
            }
            queue.clear();
        }
    }

    @Override
    public void run() {
        // Returns only after the looper quits.
        super.run();
        ArrayList<PendingTask> queue = this.pending;
        if (queue != null) {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    PendingTask p = queue.get(i);
                    if (p.message != null) {
                        p.message = null;
                    }
                    if (p.task != null) {
                        p.task.owner = null;
                        p.task = null;
                    }
                }
                queue.clear();
            }
        }
        // onWork runs on this thread after the message loop has ended.
        onWork();
    }

    public abstract void onWork();
}
