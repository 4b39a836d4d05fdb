package unnamed;

/**
 * Told by the task queue when a task starts and how it ends; tasks also report their step
 * titles to it.
 */
public interface TaskObserver extends Titled {
    void onSearchStarted(Task task);

    void onTaskResult(Task task, boolean completed);

    void onTaskError(Task task, AppException2 e);

    void onTaskException(Task task, Throwable e);
}
