package unnamed;

public class Worker implements Task2 {

	/** referenced by toString() for debugging */
	protected final String name;

	/** in order to synchronize the threads */
	protected final Object monitor = new Object();
	/**
	 * Reference to an object implementing a task. May be null
	 * references if `performTask` is overridden
	 */
	private final Task2 delegate;

	/**
	 * TaskThread which runs in parallel and executes task. isCurrent() returns
	 * true if inner thread is the calling thread.
	 */
	private final TaskThread myself;

	/** Helper variable indicates when thread stops */
	private volatile boolean finishJob;

	/** Flag to quiesce the thread */
	private boolean stop;

	/** Number of outstanding runs */
	private int pendingIterations;

	/** Delay in ms to be used after each success before running the next task */
	private int waitDelay;

	/** Parent pool to sign off from after actual task has completed */
	private ThreadPool pool;

	/**
	 * Constructor for a worker without a delegate task.
	 * 
	 * @param name
	 *            - name used by toString()
	 * @param pool
	 *            - parent pool, may be null
	 */
	public Worker(String name, ThreadPool pool) {
		this(null, name, pool);
	}

	/**
	 * Constructor getting the task which is executed by the worker.
	 * 
	 * @param task
	 *            - An object implementing a task. May be null.
	 * @param name
	 *            - name used by toString()
	 * @param pool
	 *            - parent pool, may be null
	 */
	public Worker(Task2 task, String name, ThreadPool pool) {
		this.name = "[thread: " + name + ", " + super.toString()
				+ ((pool != null) ? (", " + pool.name) : "") + "]";
		if (pool != null) pool.addWorker(this);
		this.waitDelay = 0;
		this.finishJob = false;
		this.stop = false;
		this.pool = pool;
		this.pendingIterations = 0;

		this.delegate = task;
		this.myself = new TaskThread(this);
	}

	/** Looping until job is finished. */
	final void run() {
		while (!finishJob) {

			synchronized (monitor) {
				if (stop && !finishJob) {
					try {
						if (pendingIterations > 0) pendingIterations--;
						else {
							monitor.wait();
							if (pendingIterations > 0) pendingIterations--;
						}
					} catch (InterruptedException e) {
						this.finishJob = true;
						return;
					}
				}

				// While it is waiting kill signal may be received.
				if (finishJob) {
					removeFromPool();
					return;
				}
			}


			// The `performTask() and `exceptionHandler` methods may be overriden
			// by the derived classes. The actual task is implemented there
			// and the code may run long.
			// Interface method is called here.
			try {
				if (!performTask()) {
					this.finishJob = true;
					removeFromPool();
					return;
				}
			} catch (Throwable e) {
				try {
					// Role of the exception handler is to process
					// exceptions.
					if (!exceptionHandler(e)) {
						this.finishJob = true;
						removeFromPool();
						return;
					}
				} catch (Throwable e2) {
					// An exception thrown by the exception handler ends the loop
					return;
				}
			}

			// Wait before the next run; exit if killed meanwhile
			synchronized (monitor) {
				if (!stop && waitDelay > 0) {
					try {
						monitor.wait(waitDelay);
					} catch (InterruptedException e) {
						this.finishJob = true;
						return;
					}

					if (finishJob) {
						removeFromPool();
						return;
					}
				}
			}
		}
	}

	/**
	 * Signs off from the parent pool, if any.
	 */
	private void removeFromPool() {
		if (pool != null) {
			pool.removeWorker(this);
			pool = null;
		}

	}

	/**
	 * Exception handler that is run in case tasks raise exceptions.
	 * 
	 * @param thr
	 *            Thrown exception.
	 * @return false to finish the worker, true to continue
	 */
	protected boolean exceptionHandler(Throwable thr) {
		return false;
	}

	/**
	 * Sets the delay in ms to wait after each run.
	 */
	public void setDelay(int delay) {
		synchronized (monitor) {
			this.waitDelay = delay;
		}
	}

	/**
	 * Call this method to pause a worker thread. A worker will not become
	 * suspended immediately, as it may be running a task. The actual suspend
	 * of the worker will happen right after its currently running task is over.
	 * The worker can be resumed by a call to `resumeWorker()`
	 */
	public void pauseWorker() {
		synchronized (monitor) {
			this.stop = true;
		}
	}

	/**
	 * @return true if the worker is suspend, false otherwise
	 */
	public boolean isPaused() {
		synchronized (monitor) {
			return this.stop;
		}
	}

	/**
	 * If the worker was suspended, its activity may be resumed with this call
	 */
	public void resumeWorker() {
		synchronized (monitor) {
			this.stop = false;
			this.monitor.notifyAll();
		}
	}

	/**
	 * Kill the thread. Waits for the inner thread to end unless called from it.
	 */
	public final void killWorker() {
		synchronized (monitor) {
			finishJob = true;
			stop = false;
			if (!isCurrent()) this.monitor.notifyAll();
		}
		try {
			if (!isCurrent()) myself.join();
		} catch (InterruptedException e) {
			return;
		} finally {
			removeFromPool();
		}
	}

	/**
	 * Run pending iterations once.
	 * 
	 */
	public void runOnce() {
		synchronized (monitor) {
			pendingIterations++;
			monitor.notifyAll();
		}
	}

	/** Task logic that is executed by worker */
	public boolean performTask() {
		if (this.delegate != null) return delegate.performTask();
		return false;
	}

	/** Returns name of worker */
	public String toString() {
		return name;
	}

	/**
	 * Returns true if the worker has been told to finish. Can be checked from
	 * performTask.
	 */
	protected final boolean isFinished() {
		return finishJob;
	}

	/*
	 * forwarding thread API
	 */

	public boolean isAlive() {
		return myself.isAlive();
	}

	public void setPriority(int priority) {
		myself.setPriority(priority);
	}

	public void start() {
		myself.start();
	}

	/**
	 * true if the inner thread is the thread currently running. (Inner thread
	 * is delegate for worker) False if this worker thread is running on behalf
	 * of another (calling) thread
	 */
	public boolean isCurrent() {
		return myself == Thread.currentThread();
	}

	/**
	 * @return true
	 */
	public boolean isKillable() {
		return true;
	}

}
