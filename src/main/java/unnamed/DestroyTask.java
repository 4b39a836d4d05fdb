/*
 * Shuts the controller down first, then reports its MIDlet destroyed, whenever run.
 */
package unnamed;

class DestroyTask implements Runnable {

    private final AppController app;

    DestroyTask(AppController app) {
        this.app = app;
    }

    public void run() {
        AppController.shutdownOf(this.app);
        AppController.getMidletOf(this.app).notifyDestroyed();
    }
}
