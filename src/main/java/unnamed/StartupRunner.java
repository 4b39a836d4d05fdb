/*
 * Runnable that passes its AppController to AppController.shutdownOf when run.
 */
package unnamed;

class StartupRunner implements Runnable {
	private final AppController owner;

	StartupRunner(AppController activator) {
		this.owner=activator;
	}

	public void run() {
		AppController.shutdownOf(owner);
	}
}
