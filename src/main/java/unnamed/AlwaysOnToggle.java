/*
 * Asynchronous operation whose doRun does no work and only returns true.
 */
package unnamed;

class AlwaysOnToggle extends AsyncOperation {
    protected boolean doRun() {
        return true;
    }
}
