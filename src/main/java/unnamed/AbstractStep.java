/*
 * Base for a step that is started, paused and finished; onReset does nothing unless overridden.
 */
package unnamed;

public abstract class AbstractStep {
    protected volatile int progress;

    public abstract void start();
    public void onReset() {
        
    }
    public abstract void finish();
    public abstract void pause();
    
    protected final int getProgress() {
        return 0;
    }
    public abstract void setProgress(int i);
}
