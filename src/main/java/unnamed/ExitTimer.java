/*
 * Waits fifteen seconds, then asks the MIDlet to be destroyed; an interrupt only shortens the
 * wait, and the exit still follows.
 */
package unnamed;

class ExitTimer extends Thread {
    private final AppController ti;
    ExitTimer(final AppController ti) {
        this.ti = ti;
    }
    @Override public void run() {
        try {
            Thread.sleep(15000);
        } catch (final InterruptedException e) {
            // ignore
        }
        AppController.getMidletOf(ti)
        .notifyDestroyed();
    }
}
