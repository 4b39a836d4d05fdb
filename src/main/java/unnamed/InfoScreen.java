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
        profile = AppController.getInstance().getListenerHub();
        refresher = new StatsRefresher(this);

        // Fills the fields once right away so the first paint has values.
        refresher.onTick();
        setTitle(StringTable.getString(278));
    }

    public void persist() {
        profile.save();
    }

    protected void render(Graphics g) {
        try {
            g.setColor(notifier.getBackgroundColor());

            g.fillRect(0, 0, getScaledWidth(), getScaledHeight());

            Font font = Fonts.SYSTEM_FONT;

            g.setColor(notifier.getForegroundColor());
            g.setFont(font);

            String s1, s2, s3, s4, s5, s6;
            // Copies the fields under the same lock the refresher writes with, so one paint never
            // mixes old and new values.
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
            int dy = 3 + font.getHeight();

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
            // Any drawing failure is swallowed, which leaves a partial frame.
            y += dy;
        } catch (Exception e) {
        }
    }

    private static class StatsRefresher
            extends Ticker
    {
        private final InfoScreen enclosing;

        public StatsRefresher(InfoScreen screen) {
            this.enclosing = screen;
        }

        /**
         * Missing properties are shown as a dash. An operator lookup failure shows the exception
         * message instead.
         */
        public void onTick() {
            String version = AppController.platform;

            if (version == null) {
                version = StringConstants.DASH;
            }

            String serial = System.getProperty(ConnectionConstants.PHONE_DETAILS_SERIAL_NUMBER_PROPERTY);
            if (serial == null) {
                serial = StringConstants.DASH;
            }

            String manufacturer = System.getProperty(ConnectionConstants.PHONE_DETAILS_MANUFACTURER_PROPERTY);
            if (manufacturer == null) {
                manufacturer = StringConstants.DASH;
            }

            String imei = "N/A";
            String locale = Locale.system.toString();

            String operator;
            try {
                operator = ConnectionConstants.getCurrentOperator(false);
            } catch (Exception e) {
                operator = e.getMessage();
            }
            // All fields are written in one locked block to match the reader in render.
            synchronized (enclosing) {
                enclosing.version = version;
                enclosing.serial = serial;
                enclosing.model = manufacturer;
                enclosing.imei = imei;
                enclosing.locale = locale;
                enclosing.operator = operator;
            }

            enclosing.requestRepaint();
        }
    }
}
