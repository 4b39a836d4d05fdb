/*
 * Abstract cancellable job that forwards selection and title calls to an optional listener. The
 * listener is volatile and each forwarding method reads it once into a local, so a concurrent
 * setListener cannot change it between the null check and the call. cancel only sets the protected
 * stopped flag, which subclasses can read.
 */
package unnamed;

public abstract class Task implements Titled {
    private volatile Titled listener;

    /**
     * True, if the job has been cancelled.
     */
    protected volatile boolean stopped = false;

    public Task(Titled listener) {
        this.listener = listener;
    }

    public Task() {
        this(null);
    }

    public abstract boolean isAvailable() throws AppException2;

    public synchronized void cancel() {
        this.stopped = true;
    }

    public final void setListener(Titled newListener) {
        this.listener = newListener;
    }

    public final void onItemSelected(int index) {
        SelectionListener l = listener;

        if (l != null) {
            l.onItemSelected(index);
        }
    }

    public final void onItemDeselected(int index) {
        SelectionListener l = listener;

        if (l != null) {
            l.onItemDeselected(index);
        }
    }

    public final void reportMessageCode(int code) {
        // Looks up the text for the code in StringTable and forwards it like setTitle.
        setTitle(StringTable.getString(code));
    }

    public final void setTitle(String text) {
        Titled l = listener;

        if (l != null) {
            l.setTitle(text);
        }
    }

    public final String getTitle() {
        Titled l = listener;

        if (l != null) {
            // Without a listener there is no title, so null is returned.
            return l.getTitle();
        }

        return null;
    }
}
