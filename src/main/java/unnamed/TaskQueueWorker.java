/*
 * Background worker that drains a queue of tasks and reports each one to a single TaskObserver.
 * The queue's monitor guards the queue, the filter table and the running task. Enqueueing reorders
 * tasks by type: route and data requests go first, map loads are deduplicated, and updates follow
 * the last route request or update. Each task's optional Filter is checked once when the task is
 * taken, and every enqueue ends by resuming the worker thread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TaskQueueWorker extends Worker {

	private final Vector queue;
	private final Hashtable callbacks;
	private final TaskObserver resultSink;
	private Task currentTask;

	public TaskQueueWorker(TaskObserver resultHandler, ThreadPool request) {
		super(null, "MapWorker", request);
		queue = new Vector();
		callbacks = new Hashtable();
		resultSink = resultHandler;
		setDelay(5000);
	}

	/**
	 * Processes tasks until the queue is empty (returns true) or the worker has finished (returns
	 * false).
	 */
	public boolean performTask() {
		do {
			if (isFinished()) {
				return false;
			}

			Task currentTask;
			Filter filter;
			Task nextTask;
			synchronized (queue) {
				if (queue.isEmpty()) {
					break;
				}

				nextTask = (Task)queue.firstElement();
				queue.removeElementAt(0);
				this.currentTask = nextTask;
				currentTask = this.currentTask;
				// The filter is removed together with its task, so it is consulted once. A task
				// its filter rejects is dropped without any callback.
				filter = (Filter)callbacks.remove(currentTask);
			}
			// The task runs outside the lock, so enqueueing and cancelling can proceed while it
			// works.
			if (filter == null || filter.accept(currentTask)) {
				try {
					try {
						resultSink.onSearchStarted(currentTask);
						currentTask.setListener(resultSink);
						// isAvailable's result is reported as the finished flag. An AppException2
						// goes to onTaskError and any other Throwable to onTaskException, and the
						// loop then continues.
						boolean finished = currentTask.isAvailable();
						resultSink.onTaskResult(currentTask, finished);
					}
					catch(AppException2 appException) {
						resultSink.onTaskError(currentTask, appException);
					}
					catch(Throwable throwable) {
						resultSink.onTaskException(currentTask, throwable);
					}
				} finally {
					synchronized (queue) {
						// Cleared under the lock, because the cancel methods read currentTask
						// under the same lock.
						this.currentTask = null;
					}
				}
			}
		} while (true);
		return true;
	}

	public void enqueue(Task task) {
		enqueueWithCallback(task, null);
	}

	public void enqueueWithCallback(Task task, Filter filter) {
		try {
			synchronized (queue) {
				// Route and data requests go to the front; a queued route request is replaced
				if ((task instanceof RouteRequest2) || (task instanceof DataLoader)) {
					if (queue.isEmpty()) {
						queue.addElement(task);
						if (filter != null) {
							callbacks.put(task, filter);
						}
					} else if (queue.firstElement() instanceof RouteRequest2) {
						callbacks.remove(queue.firstElement());
						queue.setElementAt(task, 0);
						if (filter != null) {
							callbacks.put(task, filter);
						}
					} else {
						queue.insertElementAt(task, 0);
						if (filter != null) {
							callbacks.put(task, filter);
						}
					}
				} else if (task instanceof MapLoader) {
					// Only the newest map load is kept, unless the same map is already loading
					Enumeration enumeration = queue.elements();
					while (enumeration.hasMoreElements()) {
						Task other = (Task)enumeration.nextElement();
						if (other instanceof MapLoader) {
							queue.removeElement(other);
							callbacks.remove(other);
						}
					}

					MapLoader mapLoader = (MapLoader)task;
					// A load with the same source and map id as the one already running is dropped
					// instead of queued.
					if (!(currentTask instanceof MapLoader) || !((MapLoader)currentTask).getSource().equals(mapLoader.getSource()) || ((MapLoader)currentTask).getMapId() != mapLoader.getMapId()) {
						queue.addElement(task);
						if (filter != null) {
							callbacks.put(task, filter);
						}
					}
				} else if (task instanceof UpdateRecordCommand) {
					// Insert right after the last queued route request or update
					for (int position = queue.size(); position > 0; position--) {
						Task prev = (Task)queue.elementAt(position - 1);
						if ((prev instanceof RouteRequest2) || (prev instanceof UpdateRecordCommand)) {
							queue.insertElementAt(task, position);
							if (filter != null) {
								callbacks.put(task, filter);
							}
							return;
						}
					}

					queue.addElement(task);
					if (filter != null) {
						callbacks.put(task, filter);
					}
				} else {
					queue.addElement(task);
					if (filter != null) {
						callbacks.put(task, filter);
					}
				}
			}
		} finally {
			// The worker is resumed even when the task was dropped or insertion threw.
			resumeWorker();
		}
	}

	public boolean isCurrentTaskBlocking() {
		synchronized (queue) {
			return currentTask instanceof RouteRequest2;
		}
	}

	/**
	 * Cancels a running route request and removes one queued at the head; returns true if either
	 * happened.
	 */
	public boolean cancelBlockingTasks() {
		boolean changed = false;
		synchronized (queue) {
			if (currentTask instanceof RouteRequest2) {
				currentTask.cancel();
				currentTask = null;
				changed = true;
			}
			if (!queue.isEmpty() && queue.firstElement() instanceof RouteRequest2) {
				callbacks.remove(queue.firstElement());
				queue.removeElementAt(0);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Cancels the running task and drops every queued task along with all filters.
	 */
	public void clear() {
		synchronized (queue) {
			if (currentTask != null) {
				currentTask.cancel();
				currentTask = null;
			}
			callbacks.clear();
			queue.removeAllElements();
		}
	}
}
