package unnamed;

import java.util.Vector;

/**
 * Like java.util.concurrent.ReentrantLock, but less complicated. 
 */
public final class ThreadLock {

    /**
     * Threads queue here in arrival order; the head of the queue is the owner.
     */
    private final Vector waiters = new Vector();
    private Thread owner;
    private int holdCount;

    /**
     * Tries to lock the lock. Returns true if successful, false if not.
     */
    public boolean tryLock() {
        Thread t = Thread.currentThread();
        synchronized (this.waiters) {
            if (this.owner == null && this.waiters.isEmpty()) {
                this.waiters.addElement(t);
                this.owner = t;
                this.holdCount = 1;
                return true;
            } else if (t.equals(this.owner)) {
                this.owner = t;
                this.holdCount++;
                return true;
            } else {
                return false;
            }
        }
    }

    public void lock() {
        Thread t = Thread.currentThread();
        synchronized (this.waiters) {
            if (this.owner != null && t.equals(this.owner)) {
                this.owner = t;
                this.holdCount++;
                return;
            }
            this.waiters.addElement(t);
            try {
                while (true) {
                    // Waits in FIFO order; the 5 s timeout rechecks the head even if a notify is
                    // missed.
                    if (!t.equals(this.waiters.firstElement())) {
                        this.waiters.wait(5000);
                    } else {
                        this.owner = t;
                        this.holdCount = 1;
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted waiter leaves the queue so the threads behind it are not blocked.
                this.waiters.removeElement(t);
                throw ThreadLock.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    /**
     * Releases one hold of the lock; the lock is freed once every hold has
     * been released.
     *
     * @throws IllegalStateException If the current thread does not own the lock
     */
    public void unlock() {
        Thread t = Thread.currentThread();
        synchronized (this.waiters) {
            // Only the owning thread, which is also at the head of the queue, may unlock.
            if (this.owner != t || this.waiters.firstElement() != t) {
                throw new IllegalStateException();
            } else if (--this.holdCount == 0) {
                this.owner = null;
                this.waiters.removeElementAt(0);
                if (!this.waiters.isEmpty()) {
                    // Wakes every waiter; only the new head goes on to take the lock.
                    this.waiters.notifyAll();
                }
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
