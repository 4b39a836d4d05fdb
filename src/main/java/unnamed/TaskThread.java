/*
 * Runs one Worker on its own thread; run clears the field first, and name stays null so toString
 * uses Thread's default.
 */
package unnamed;

final class TaskThread extends Thread {
    private Worker task;
    private final String name;

    TaskThread(final Worker task) {
        this.task = task;
        this.name = null;
    }

    public void run() {
        final Worker task = this.task;
        this.task = null;
        task.run();
    }

    public String toString() {
        return name == null ? super.toString() : name;
    }
}
