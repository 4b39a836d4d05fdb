/*
 * Declares one operation, performTask, whose boolean outcome goes back to the caller.
 */
package unnamed;

public interface Task2
{
    boolean performTask();
}
