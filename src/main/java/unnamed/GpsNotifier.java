package unnamed;

import java.util.Vector;

/**
 * Thread that dispatches location events to GpsListeners.
 */
final class GpsNotifier extends WorkerThread {

    private final LocationSource listener;
    private final Vector pending;
    private Snapshot current = null;
    private final Vector subscribers;
    private long lastActivity;
    private boolean suspended;

    public GpsNotifier(LocationSource listener, ThreadPool request) {
    	super("GPS notifier", request);
        this.listener = listener;
        this.pending  = new Vector(5);
        this.subscribers = new Vector(10);
    }

    public boolean performTask() {
        boolean timedOut = false;
        Snapshot curr = null;
        Snapshot[] pending = null;
        long now;

        // Wait up to a second for new events
        synchronized (this.pending) {
            try {
                // The wait ends early when enqueue notifies on the same vector.
                this.pending.wait(1000);
            } catch (InterruptedException ie) {
                return false;	// GPS thread interrupted
            }

            // Nothing queued: report a timeout if suspended and idle for more than 10 seconds
            if (this.pending.isEmpty() && current == null) {
                now = System.currentTimeMillis();
                if (now - lastActivity > 10000) {
                    lastActivity = now;
                    // A timeout is only reported while suspended, but the idle clock is reset
                    // either way.
                    timedOut = suspended;
                }
            } else {
                // The queue is emptied under the lock so events added meanwhile are not lost or
                // sent twice.
                if (!this.pending.isEmpty()) {	// synced on same object
                    pending = new Snapshot[this.pending.size()];
                    this.pending.copyInto(pending);
                    this.pending.removeAllElements();
                }

                if (current != null) {
                    curr = new Snapshot(this, current);
                    current = null;
                }
            }
        }

        // This could be a long operation, so we don't do it under a mutex

        now = System.currentTimeMillis();
        // A direct event older than 1.75 s is dropped; queued unresolved events get 3.5 s.
        if (curr != null &&	// current snapshot
                (now - curr.stamp < 1750))
            dispatch(curr.index, curr.args);
        if (pending != null)
            for (int i = 0; i < pending.length; i++) {
            Snapshot snapshot = pending[i];
            if (!snapshot.resolved) {
                if (now - snapshot.stamp < 3500) {
                    dispatch(snapshot.index, snapshot.args);
                }
            } else {
                // it is resolved - doesn't matter when it came - dispatch it now
                dispatch(snapshot.index, snapshot.args);
            }
        }

        // Listeners are called outside the lock so enqueue does not wait on a slow listener.
        if (timedOut) listener.notifyTimeout();

        return true;
    }

    /**
     * Queued events are all kept; a direct event replaces the previous direct one.
     */
    void enqueue(int status, Object[] args, boolean queue, long timestamp) {
        synchronized (pending) {
            lastActivity = System.currentTimeMillis();

            if (queue) {
                // Queued - keep each argument invocation (event)
                pending.addElement(new Snapshot(this, status, args, queue, timestamp));
            } else {
                // Direct invocation - we skip intermediate events
                current = new Snapshot(this, status, args, queue, timestamp);
            }

            // Wake up the worker
            pending.notify();
        }
    }

    private void dispatch(int event, Object[] arg) {
        GpsListener[] array;

        synchronized (this.subscribers) {
            // Copying the list lets subscribers be added or removed while events are being sent.
            array = new GpsListener[subscribers.size()];
            subscribers.copyInto(array);
        }

        for (int i = 0; i < array.length; i++) {
            try {
                // A failing listener must not stop the others or the thread.
                array[i].onGpsEvent(event, arg, listener);
            } catch (Throwable t) {
                // ignore errors in listener
            }
        }
    }

    void addSubscriber(GpsListener lis) {
        subscribers.addElement(lis);
    }

    void removeSubscriber(GpsListener lis) {
        subscribers.removeElement(lis);
    }

    void clearPending() {
        synchronized (pending) {
            pending.removeAllElements();
            lastActivity = System.currentTimeMillis();
        }
    }

    void suspend() {
        synchronized (pending) {
            suspended = true;
            lastActivity = System.currentTimeMillis();	// postpone the timeout by 10 seconds
        }
    }

    void resume() {
        synchronized (pending) {
            suspended = false;
        }
    }

}
