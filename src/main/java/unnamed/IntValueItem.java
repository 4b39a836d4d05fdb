package unnamed;

/**
 * Drives a light level: while on, the level is applied at start and again at every tick, since
 * a device light set this way falls back to its own timeout after a while. Subclasses apply the
 * level and give the tick interval.
 */
public abstract class IntValueItem extends AbstractStep implements Ticker {
    private volatile boolean on;

    protected IntValueItem() {
    }

    /**
     * Applies a level, 0 being dark.
     */
    protected abstract void onValueChanged(int level);

    public void setProgress(int level) {
        this.progress = level;
        if (this.on) {
            onValueChanged(level);
        }
    }

    /**
     * Turns the light on at the stored level and keeps it on.
     */
    public void start() {
        this.on = true;
        onValueChanged(this.progress);
        AppController.getInstance().getTimer().schedule(this);
    }

    /**
     * Stops refreshing the level; the device's own light timeout takes over.
     */
    public void finish() {
        this.on = false;
        AppController.getInstance().getTimer().unschedule(this);
    }

    /**
     * Stops refreshing and turns the light off.
     */
    public void pause() {
        this.on = false;
        AppController.getInstance().getTimer().unschedule(this);
        onValueChanged(0);
    }

    public void onReset() {
        if (this.on) {
            onValueChanged(this.progress);
        }
    }

    public void onTick() {
        if (this.on) {
            onValueChanged(this.progress);
        }
    }
}
