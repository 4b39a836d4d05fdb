/*
 * A wake-up flag that one thread sets and another waits on, guarded by a private lock.
 */
package unnamed;

public class Signal {
    private boolean signaled;
    private final Object lock = new Object();

    public void signal() {
        synchronized(lock){
            signaled = true;
            lock.notifyAll();
        }
    }

    /**
     * Clears the flag before waiting, so a signal sent before await starts is lost. The wait wakes
     * every five seconds to recheck the flag. Interruption is rethrown unchecked.
     */
    public void await() {
        try {
            synchronized(lock){
                signaled = false;
                while(!signaled)
                    lock.wait(5000L);
            }
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
