package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pellevio.gps.serial.SerialDevice;

import gpsdevice.NmeaTrack;

/** The GPS receiver chosen in the running program, read by its location source. */
public class GpsTest {
    private static final double ONE = 1 << 20;
    private static AppController app;
    private LocationSource source;

    @BeforeClass
    public static void startProgram() throws Exception {
        app = RunningApp.start();
    }

    @After
    public void stop() {
        if (source != null) {
            source.dispose();
        }
        app.getProfileStore().getGameState().clear();
    }

    /** A receiver that sends the given text once, then stays connected and silent. */
    static final class Feed extends NamedEntry {
        private final String text;
        private volatile boolean closed;

        Feed(String text) {
            super("feed");
            this.text = text;
        }

        public Reader openReader() {
            closed = false;
            return new StringReader(text) {
                public int read() throws IOException {
                    int c = super.read();
                    while (c < 0 && !closed) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    return c;
                }
            };
        }

        public void reset() {
            closed = true;
        }
    }

    /**
     * Chooses a receiver sending the given sentences as the program stores it, starts a location
     * source on it and collects its events up to the proprietary sentence sent last.
     */
    private Vector read(String nmea) throws Exception {
        return read(new Feed(nmea + NmeaTrack.sentence("PNOKVPR")));
    }

    private Vector read(NamedEntry receiver) throws Exception {
        app.getProfileStore().getGameState().setDevice(receiver);
        final Vector events = new Vector();
        source = new DefaultLocationSource();
        source.addListener(new GpsListener() {
            public void onGpsEvent(int event, Object[] args, LocationSource from) {
                synchronized (events) {
                    events.addElement(new Object[] {new Integer(event), args});
                    events.notifyAll();
                }
            }
        });
        source.ensureRunning();
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (argsOf(events, LocationSource.EVENT_SENTENCE) == null) {
                long left = end - System.currentTimeMillis();
                assertTrue("the sentences were not all read", left > 0);
                events.wait(left);
            }
        }
        return events;
    }

    /** The arguments of the last event of that code, or null. */
    private static Object[] argsOf(Vector events, int event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Object[] e = (Object[]) events.elementAt(i);
            if (((Integer) e[0]).intValue() == event) {
                return (Object[]) e[1];
            }
        }
        return null;
    }

    @Test
    public void sentencesFromTheChosenReceiverGiveAFix() throws Exception {
        // east at 22.4 knots: two fixes 0.01 minutes of longitude apart
        Vector events = read(NmeaTrack.sentence("GPRMC,123519.00,A,4807.0380,S,01131.0000,E,022.4,084.4,230310,003.1,W")
                + NmeaTrack.sentence("GPGGA,123519.00,4807.0380,S,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,")
                + NmeaTrack.sentence("GPRMC,123520.00,A,4807.0380,S,01131.0100,E,022.4,084.4,230310,003.1,W"));
        Object[] fix = argsOf(events, LocationSource.EVENT_FIX_MOVED);
        GeoCoordinate pos = (GeoCoordinate) fix[0];
        assertEquals(-(48 + 7.038 / 60) * ONE, pos.latitude, 10);
        assertEquals((11 + 31.01 / 60) * ONE, pos.longitude, 10);
        // the heading point continues the move: further east, same latitude
        GeoCoordinate ahead = (GeoCoordinate) fix[1];
        assertEquals(pos.latitude, ahead.latitude);
        assertEquals(pos.longitude + (long) (0.01 / 60 * ONE), ahead.longitude, 10);
        assertEquals(22.4 * 1.852 * ONE, source.getCurrentSpeed(), 0.001 * ONE);
        assertEquals(84.4 * ONE, source.getCurrentGpsData().startTime, 0.001 * ONE);
        assertEquals(8, source.getVisibleSatellitesNr());
        // 2010-03-23 12:35:20 UTC
        assertEquals(1269347720000L, source.getCurrentGpsData().elapsed);
        assertTrue(source.isPositionFixed());
        assertEquals(LocationSource.STATE_FIX, source.getCurrentCoordinate(new GeoCoordinate()));
    }

    @Test
    public void badChecksumOrSentenceWithoutFixGivesNoFix() throws Exception {
        String good = NmeaTrack.sentence("GPRMC,123519.00,A,4807.0380,N,01131.0000,E,022.4,084.4,230310,,");
        // one character of the body changed: the checksum no longer fits; a line cut short after
        // part of an identifier is passed over
        Vector events = read("$GPRM\r\n" + good.replace("4807", "4808")
                + NmeaTrack.sentence("GPRMC,123520.00,V,,,,,,,230310,,")
                + NmeaTrack.sentence("GPGGA,123520.00,,,,,0,00,,,M,,M,,"));
        assertNull(argsOf(events, LocationSource.EVENT_FIX_MOVED));
        assertNull(argsOf(events, LocationSource.EVENT_FIX_SAME));
        assertEquals("PNOKVPR", argsOf(events, LocationSource.EVENT_SENTENCE)[0]);
        GeoCoordinate out = new GeoCoordinate();
        assertEquals(LocationSource.STATE_NO_FIX, source.getCurrentCoordinate(out));
        assertEquals(0, out.latitude);
        assertNull(source.getGpsData());
        assertEquals(-1, source.getCurrentSpeed());
    }

    @Test
    public void lostReceiverIsConnectedAgain() throws Exception {
        // the second stream stays open after its sentences, so the link is not lost again
        final Feed second = new Feed(NmeaTrack.sentence("GPRMC,123519.00,A,4807.0380,N,01131.0000,E,022.4,084.4,230310,,")
                + NmeaTrack.sentence("PNOKVPR"));
        final int[] opened = {0};
        // as a GCF connection, the link stays up until its stream is closed, not only the connection
        Vector events = read(new NamedEntry("link") {
            private boolean linked;

            public Reader openReader() {
                if (linked) {
                    throw new IllegalStateException("already connected");
                }
                linked = true;
                return opened[0]++ > 0 ? second.openReader() : new StringReader("") {
                    public void close() {
                        linked = false;
                    }
                };
            }

            public void reset() {
                second.reset();
            }
        });
        // the first stream ends at once; the fix comes over the second connection
        assertEquals(2, opened[0]);
        assertEquals(11 * ONE + 31 * ONE / 60, ((GeoCoordinate) argsOf(events, LocationSource.EVENT_FIX_MOVED)[0]).longitude, 10);
    }

    /**
     * What CoordinateWaiter.obtainCoordinate gives with a position stored and the receiver chosen,
     * "Use the last known position?" accepted once the wait has failed (after the given ms).
     */
    private GpsCoordinate obtainWithStoredPosition(NamedEntry receiver, long failsAfter) throws Exception {
        String[] keys = {"gps.LastKnownLon", "gps.LastKnownLat"};
        PreferenceRegistry settings = app.getProfileStore().getSettings();
        settings.putLongs(keys, new long[] {21L << 20, 52L << 20});
        try {
            app.getProfileStore().getGameState().setDevice(receiver);
            source = new DefaultLocationSource();
            final GpsCoordinate[] got = new GpsCoordinate[1];
            Thread t = new Thread() {
                public void run() {
                    got[0] = CoordinateWaiter.obtainCoordinate(source);
                }
            };
            t.start();
            Thread.sleep(failsAfter);
            Displayable warning = RunningApp.closeWarning(t, null);
            Displayable question = RunningApp.awaitScreen(t, StringTable.getString(56), warning);
            // "Use the last known position?" accepted
            RunningApp.answer(t, question, RunningApp.command(Command.OK, null));
            return got[0];
        } finally {
            settings.putLongs(keys, new long[] {0L, 0L});
        }
    }

    @Test
    public void receiverThatFailsToConnectOffersTheStoredPosition() throws Exception {
        // the source tries again after failing; the second failure ends the wait
        GpsCoordinate got = obtainWithStoredPosition(new NamedEntry("off") {
            public Reader openReader() {
                throw new IllegalStateException("the receiver is off");
            }

            public void reset() {
            }
        }, 0);
        assertEquals(52, got.getLatDegrees());
        assertEquals(21, got.getLonDegrees());
    }

    @Test
    public void receiverWithoutAFixOffersTheStoredPosition() throws Exception {
        final NmeaTrack track = new NmeaTrack(48, 11, 0, 0, false, 1000, System.currentTimeMillis());
        // sentences every second, none with a fix: the second 10 s timeout ends the wait
        GpsCoordinate got = obtainWithStoredPosition(new NamedEntry("no fix") {
            public Reader openReader() {
                return new InputStreamReader(track.openStream());
            }

            public void reset() {
            }
        }, 18000);
        assertEquals(52, got.getLatDegrees());
        assertEquals(21, got.getLonDegrees());
    }

    @Test
    public void chosenReceiverIsRestoredAtTheNextStart() throws Exception {
        app.getProfileStore().getGameState().setDevice(new SerialDevice("GPS0"));

        ServiceHub next = new ServiceHub();
        next.initModules();
        NamedEntry restored = next.getGameState().getDevice();
        assertTrue(restored instanceof SerialDevice);
        assertEquals("GPS0", restored.getName());
        // it opens the same port again; the "comm:" stand-in carries a receiver's sentences there
        BufferedReader in = new BufferedReader(restored.openReader());
        assertTrue(in.readLine().startsWith("$GPRMC,"));
        in.close();

        app.getProfileStore().getGameState().clear();
        next = new ServiceHub();
        next.initModules();
        assertNull(next.getGameState().getDevice());
    }

    /** A fix at the given UTC time read by a fresh location source, handed to the reporter as GpsNotifier does. */
    private void reportFix(String time) throws Exception {
        if (source != null) {
            source.dispose();
        }
        read(NmeaTrack.sentence("GPRMC," + time + ",A,5213.7800,N,02100.7320,E,027.0,090.0,121226,,"));
        PositionReporter.getInstance().onGpsEvent(LocationSource.EVENT_FIX_MOVED, null, source);
    }

    @Test
    public void toolsItemSwitchesAlwaysOnPositionSending() throws Exception {
        // the settings form's choices: SERVER 1, both PINs 7 characters, 1 s interval
        PositionReporter reporter = PositionReporter.getInstance();
        reporter.setServer("SERVER 1");
        reporter.setPin1("1234567");
        reporter.setPin2("7654321");
        reporter.setInterval(1000);
        String url = app.getLocalized("datagram.server.1");
        DatagramSocket server = new DatagramSocket(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
                InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(3000);
        PreferenceRegistry settings = app.getProfileStore().getSettings();
        Thread t = new Thread() {
            public void run() {
                MenuController.showMainMenu();
            }
        };
        t.start();
        try {
            String help = StringTable.getString(0x9f);
            String tools = StringTable.getString(0x17a);
            Canvas main = RunningApp.press(t, help, null, '5');
            Canvas menu = RunningApp.press(t, tools, main, '2');
            reportFix("120000.00");
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            server.receive(p);
            assertTrue(settings.getBoolean("user.datagram.always.on", false));
            assertEquals("#PIN1=1234567&PIN2=7654321&MSG=GPS,121226,120000,0,52.229665,N,21.012199,E,50,90,AUTO*\r\n",
                    new String(p.getData(), 0, p.getLength(), "UTF-8"));

            // the menu shown again after the switch carries the new state
            RunningApp.awaitScreen(t, tools, RunningApp.press(t, tools, menu, '2'));
            assertFalse(settings.getBoolean("user.datagram.always.on", true));
            reportFix("120005.00");
            try {
                server.receive(p);
                throw new AssertionError("sent while off: " + new String(p.getData(), 0, p.getLength(), "UTF-8"));
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            server.close();
            for (int i = 0; i < 10 && t.isAlive(); i++) {
                RunningApp.display().keyPressed(-11);
                RunningApp.display().keyReleased(-11);
                t.join(1000);
            }
        }
    }
}
