/*
 * Switches a display's backlight between three modes kept in user preferences. Mode 1 keeps it
 * lit. Mode 0 lights it and registers this object with the application timer, and a later onTick
 * switches it off. Mode 2 lights it and drops any registration. init must run first, and setMode
 * stores a mode and reapplies it. The check-and-set of scheduled runs in synchronized methods.
 */
package unnamed;

public class BacklightController
implements Ticker {
    protected volatile byte mode;
    protected volatile boolean lit;
    protected volatile boolean scheduled;
    protected int brightness;
    private final AbstractStep display;

    public BacklightController(AbstractStep disp) {
        this.display = disp;
    }

    public void init() {
        this.brightness = this.loadBrightness();
        this.mode = this.loadMode();
        this.display.setProgress(this.brightness);
        // Brightness is pushed to the display before applyMode because only the mode 1 branch sets
        // it again.
        this.applyMode();
    }

    /**
     * Modes 0 and 2 first finish or pause the display and clear lit, then startTimer lights it
     * again. Any value other than 1 or 2 takes the mode 0 branch.
     */
    public void applyMode() {
        switch (this.mode) {
            case 2: {
                this.display.pause();
                this.lit = false;
                this.startTimer();
                break;
            }
            case 1: {
                this.display.setProgress(this.brightness);
                this.display.start();
                this.lit = true;
                break;
            }
            default: {
                this.display.finish();
                this.lit = false;
                this.startTimer();
            }
        }
    }

    public void startTimer() {
        if (!this.isKeepOn()) {
            this.lit = true;
            this.display.start();
            if (this.isShutdownMode()) {
                this.scheduled = false;
                AppController.getInstance().getTimer().unschedule(this);
            }
            if (this.isDefaultMode()) {
                this.registerTimer();
            }
        }
    }

    public long getDelay() {
        return this.isDefaultMode() ? 9000L : 19000L;
    }

    public synchronized void onTick() {
        if (this.scheduled) {
            if (this.isShutdownMode()) {
                this.display.pause();
                this.lit = false;
            } else if (this.isDefaultMode()) {
                this.display.finish();
                this.lit = false;
            }
            this.scheduled = false;
        }
        // The timer entry is removed on every tick, so each registration switches the display off
        // at most once.
        AppController.getInstance().getTimer().unschedule(this);
    }

    public synchronized void registerTimer() {
        // Registers at most once: scheduled blocks a second registration until onTick or
        // startTimer clears it, and an unlit display is never registered.
        if (!this.scheduled && this.lit) {
            this.scheduled = true;
            AppController.getInstance().getTimer().schedule(this);
        }
    }

    private byte loadMode() {
        PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getPreferences();
        // The shutdown flag is checked first, so it wins over keep_backlight. With neither flag
        // stored, the result is mode 1.
        if (prefs.getBoolean("user.backlight_shutdown", false)) {
            return 2;
        }
        if (prefs.getBoolean("user.keep_backlight", true)) {
            return 1;
        }
        return 0;
    }

    public void setMode(byte mode) {
        this.mode = mode;
        PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getPreferences();
        // The flags are written so that loadMode reads back the same mode. For mode 2,
        // keep_backlight keeps its old value, which loadMode then ignores.
        if (mode == 2) {
            prefs.putBoolean("user.backlight_shutdown", true);
        } else if (mode == 1) {
            prefs.putBoolean("user.backlight_shutdown", false);
            prefs.putBoolean("user.keep_backlight", true);
        } else {
            prefs.putBoolean("user.backlight_shutdown", false);
            prefs.putBoolean("user.keep_backlight", false);
        }
        this.applyMode();
    }

    public boolean isKeepOn() {
        return this.mode == 1;
    }

    public boolean isDefaultMode() {
        return this.mode == 0;
    }

    public boolean isShutdownMode() {
        return this.mode == 2;
    }

    public byte getMode() {
        return this.mode;
    }

    public void setBrightness(int brightness) {
        // The value is not persisted here; saveBrightness stores it, and loadBrightness reads it
        // back with a default of 100.
        this.brightness = brightness;
        this.display.setProgress(this.brightness);
    }

    public void saveBrightness() {
        AppController.getInstance().getProfileStore().getPreferences().putLong("user.backlight_brightness", this.brightness);
    }

    private int loadBrightness() {
        return (int)AppController.getInstance().getProfileStore().getPreferences().getLong("user.backlight_brightness", 100L);
    }

    public boolean isLit() {
        return this.lit;
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    public void refresh() {
        this.display.onReset();
    }
}
