/*
 * Holds a named list of Worker objects. addWorker and removeWorker maintain the list, and killAll
 * kills every listed worker that is alive and killable.
 */
package unnamed;

import java.util.Vector;

public final class ThreadPool {
	private final Vector workers;
	final String name;

	public ThreadPool(final String s) {
		this.workers = new Vector();
		// Adds Object.toString to the given label, so pools with the same label still print
		// differently.
		this.name = new StringBuffer().append("[tpool: ").append(s).append(
				", ").append(super.toString()).append("]").toString();
	}

	/**
	 * Copies the list while holding the Vector's monitor, so killAll iterates a snapshot that
	 * later additions or removals do not affect.
	 */
	private Vector copyWorkers() {
		synchronized (this.workers) {
			final Vector vector = new Vector(this.workers.size());
			ArraySorter.appendAll(vector, this.workers);
			return vector;
		}
	}

	void addWorker(final Worker worker) {
		this.workers.addElement(worker);
	}

	void removeWorker(final Worker worker) {
		this.workers.removeElement(worker);
	}

	public void killAll() {
		final Vector copyWorkers = this.copyWorkers();
		// Goes from last to first and ignores exceptions per worker, so one failure does not stop
		// the rest.
		for (int i = copyWorkers.size() - 1; i >= 0; --i) {
			try {
				final Worker worker = (Worker) copyWorkers.elementAt(i);
				if (!worker.isAlive() || !worker.isKillable()) {
					continue;
				}
				worker.killWorker();
			}
			catch (Exception ignored) {
			}
		}
	}

	public String toString() {
		return this.name;
	}
}
