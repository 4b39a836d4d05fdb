package unnamed;

/**
 * Shuts down the app context, then tells the MIDlet it is destroyed.
 */
class DestroyTask implements Runnable {

    private final AppContext app;

    DestroyTask(AppContext app) {
        this.app = app;
    }

    public void run() {
        AppContext.shutdownOf(this.app);
        AppContext.getMidletOf(this.app).notifyDestroyed();
    }
}
