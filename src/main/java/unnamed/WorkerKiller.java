package unnamed;

class WorkerKiller extends Thread {
	private final AppController worker;

	WorkerKiller(AppController bean) {
		this.worker = bean;
	}

	public void run() {
		if (AppController.getLocationProviderOf(worker) != null) AppController
				.getLocationProviderOf(worker).killWorker();
	}
}
