/*
 * Screen that paints six labelled text rows, one for each device detail field, over a filled
 * background. A StatsRefresher created in the constructor fills those fields through the
 * package-level static setters. render copies all six under the screen's monitor before drawing,
 * so one frame never mixes old and new values. persist only saves the Odometer taken from
 * AppController at construction.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class InfoScreen
        extends NotifyingScreen
{
    private String version;
    private String serial;
    private String model;
    private String imei;
    private String locale;
    private String operator;
    private final Odometer profile;
    private final Ticker refresher;

    private InfoScreen() {
        profile = AppController.getInstance().getOdometer();
        refresher = new StatsRefresher(this);

        // One refresh runs at once, so the fields hold values before the first paint.
        refresher.onTick();
        setTitle(StringTable.getString(278));
    }

    public void persist() throws WrappedIOException {
        profile.save();
    }

    protected void render(Graphics g) {
        // Any exception while painting is caught and dropped, so a failing frame keeps whatever
        // had been drawn before the failure.
        try {
            g.setColor(notifier.getBackgroundColor());

            g.fillRect(0, 0, getScaledWidth(), getScaledHeight());

            Font font = Fonts.SYSTEM_FONT;

            g.setColor(notifier.getForegroundColor());
            g.setFont(font);

            String s1, s2, s3, s4, s5, s6;
            // Only the copy happens under the lock; drawing runs outside it, so the refresher is
            // not held up while text is rendered.
            synchronized (this) {
                s1 = this.version;
                s2 = this.serial;
                s3 = this.model;
                s4 = this.imei;
                s5 = this.locale;
                s6 = this.operator;
            }

            int x = 2;
            int y = 3;
            // Row pitch is the font height plus 3 pixels; with a 14-pixel font the rows start at y
            // = 3, 20, 37, 54, 71 and 88.
            int dy = 3 + font.getHeight();

            // Each row is a StringTable label followed directly by its value; by Java string
            // concatenation a field still null is drawn as the text "null".
            g.drawString(StringTable.getString(280) + s1, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;

            g.drawString(StringTable.getString(274) + s2, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;

            g.drawString(StringTable.getString(279) + s3, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;

            g.drawString(StringTable.getString(273) + s4, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;

            g.drawString(StringTable.getString(271) + s5, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;

            g.drawString(StringTable.getString(277) + s6, x, y, Graphics.TOP | Graphics.LEFT);
            y += dy;
        } catch (Exception e) {
        }
    }

    // accessors for StatsRefresher, which writes the fields while holding the screen's lock

    static Odometer getProfile(InfoScreen screen) {
        // Gives StatsRefresher the same Odometer that persist saves.
        return screen.profile;
    }

    /**
     * The setters do no locking of their own; the caller must hold the screen's monitor for
     * render's snapshot to stay consistent.
     */
    static void setVersion(InfoScreen screen, String text) {
        screen.version = text;
    }

    static void setSerial(InfoScreen screen, String text) {
        screen.serial = text;
    }

    static void setModel(InfoScreen screen, String text) {
        screen.model = text;
    }

    static void setImei(InfoScreen screen, String text) {
        screen.imei = text;
    }

    static void setLocale(InfoScreen screen, String text) {
        screen.locale = text;
    }

    static void setOperator(InfoScreen screen, String text) {
        screen.operator = text;
    }
}
