package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and stores of the running program, on the host's in-memory record store. */
public class StorageTest {
    private static AppController app;

    @BeforeClass
    public static void startProgram() throws Exception {
        app = RunningApp.start();
    }

    /** The stores as the program loads them at its next start. */
    private static ServiceHub reload() {
        ServiceHub hub = new ServiceHub();
        hub.initModules();
        return hub;
    }

    @Test
    public void settingsAreReadBackAfterReload() {
        PreferenceRegistry settings = app.getProfileStore().getSettings();
        settings.putLong("settings.showing.poi.numbers", 33);
        settings.putBoolean("user.3d_view", false);
        settings.putString("user.my_city_name", "Łódź");
        app.setTimeshift(4);

        PreferenceRegistry again = reload().getSettings();
        assertEquals(33, again.getLong("settings.showing.poi.numbers", 25));
        assertFalse(again.getBoolean("user.3d_view", true));
        assertEquals("Łódź", again.getString("user.my_city_name", null));
        assertEquals(4, again.getLong("settings.other.timeshift", 2));
    }

    @Test
    public void corruptStoresAreClearedWithAWarningAtStart() throws Exception {
        AbstractFileStore files = app.getServices();
        app.getProfileStore().getSettings().putLong("settings.showing.poi.numbers", 7);
        // settings of another record type, and recent places cut short
        DataOutputStream out = new DataOutputStream(files.openOutput("nx.settings"));
        out.writeShort(9);
        out.writeInt(0);
        out.close();
        out = new DataOutputStream(files.openOutput("mp.recent.points"));
        out.writeShort(3);
        out.writeInt(5);
        out.close();

        final ServiceHub[] hub = new ServiceHub[1];
        Thread t = new Thread() {
            public void run() {
                hub[0] = reload();
            }
        };
        t.start();
        Form first = RunningApp.closeWarning(t, null);
        assertEquals(StringTable.getString(314) + StringTable.getString(79) + StringTable.getString(326),
                ((StringItem) first.get(0)).getText());
        Form second = RunningApp.closeWarning(t, first);
        assertEquals(StringTable.getString(314) + StringTable.getString(315) + StringTable.getString(311),
                ((StringItem) second.get(0)).getText());
        t.join(10000);
        assertEquals(25, hub[0].getSettings().getLong("settings.showing.poi.numbers", 25));
        assertFalse(files.exists("nx.settings"));
        assertFalse(files.exists("mp.recent.points"));
    }

    @Test
    public void clearingStoredDataEmptiesOnlyTheChosenStores() throws Exception {
        ServiceHub hub = app.getProfileStore();
        hub.getSettings().putString("user.update.info", "http://127.0.0.1/u");
        hub.getProfileStore().addFilter("fuel");
        RecentPoints.recordPoint(new GpsCoordinate("Recent"));
        hub.getTimeStore().addPoint(new GpsCoordinate("Home"));
        hub.getTimeStore().save();
        app.getOdometer().save();

        // 2: recent places, 3: settings and place filters
        hub.applyFlags(new boolean[] { false, false, true, true, false, false, false });
        assertNull(hub.getSettings().getString("user.update.info", null));

        ServiceHub after = reload();
        assertNull(after.getSettings().getString("user.update.info", null));
        assertEquals(0, after.getProfileStore().getFilters().length);
        assertEquals(0, after.getRecentPoints().filterOut(null).length);
        assertEquals("Home", after.getTimeStore().getPoints(false)[0].getName());
        assertTrue(app.getServices().exists("nx.odometer"));

        // 1: saved places, 6: trip counters
        hub.applyFlags(new boolean[] { false, true, false, false, false, false, true });
        assertEquals(0, reload().getTimeStore().getPoints(true).length);
        assertFalse(app.getServices().exists("nx.odometer"));
    }

    /** Navigate to -> My places -> Add place -> Coordinates: the new place is in the store the next start loads. */
    @Test
    public void aPlaceAddedWhilePickingADestinationIsStored() throws Exception {
        final GpsCoordinate[] picked = new GpsCoordinate[1];
        Thread t = new Thread() { public void run() { picked[0] = LocationPicker.pickDestination(); } };
        t.start();
        Displayable menu = RunningApp.press(t, StringTable.getString(249), null, '4');   // My places
        RunningApp.press(t, StringTable.getString(249), menu, '1');   // Add place
        RunningApp.press(t, StringTable.getString(602), null, '4');   // Coordinates
        Form rename = (Form) RunningApp.awaitScreen(t, StringTable.getString(598));
        String name = ((TextField) rename.get(0)).getString();
        RunningApp.display().commandAction(CommandDialog.okCommand, rename);
        RunningApp.answer(t, RunningApp.awaitScreen(t, name, rename), CommandDialog.okCommand);
        assertEquals(name, picked[0].getName());
        GpsCoordinate[] stored = reload().getTimeStore().getPoints(false);
        assertEquals(name, stored[stored.length - 1].getName());
        app.getProfileStore().getTimeStore().clear();
        app.getProfileStore().getTimeStore().save();
    }

    /** A trip-type table as the server sends it: the types, the table version, the default type. */
    private static DataInputStream tripTypes(int version, int defaultType, int... types) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(types.length);
        for (int i = 0; i < types.length; i++) {
            new TrptMessage(types[i], "type " + types[i]).writeFields(out);
        }
        out.writeInt(version);
        out.writeInt(defaultType);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void tripTypesFromTheServerAreStoredWithTheUsersChoice() throws Exception {
        ServiceHub hub = app.getProfileStore();
        hub.getSettings().putLong("user.trip_type", 5);
        hub.loadTrip(tripTypes(7, 9, 5, 9));
        ServiceHub after = reload();
        assertEquals(7, after.getRating().version);
        assertEquals("type 9", after.getRating().getRecords()[1].message);
        assertEquals(5, after.getSettings().getLong("user.trip_type", 0));

        // a chosen type the new table lacks falls back to type 0
        hub.loadTrip(tripTypes(8, 9, 1, 9));
        assertEquals(0, reload().getSettings().getLong("user.trip_type", -1));
    }

    /** A new route is written beside the current one, then made current; the old one goes. */
    @Test
    public void routeFileSwitchIsStored() throws Exception {
        MapFileSelector routes = app.getProfileStore().getTripStore();
        AbstractFileStore files = app.getServices();
        String old = routes.getMapName();
        files.openOutput(old).close();
        files.openOutput(routes.getOtherMapName()).close();
        routes.switchMap(0);
        assertFalse(files.exists(old));
        assertEquals(routes.getMapName(), reload().getTripStore().getMapName());
        assertEquals(old, routes.getOtherMapName());
        assertTrue(routes.mapExists());
    }

    @Test
    public void storeOfManyRecordsRoundTripsThroughTheFileLayer() throws Exception {
        AbstractFileStore files = app.getServices();
        // more than one 24-record store segment of 4096-byte records
        byte[] data = new byte[24 * 4096 + 5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + (i >> 12));
        }
        OutputStream out = files.openOutput("test.big");
        out.write(data, 0, 10);
        out.write(data, 10, data.length - 10);
        out.close();

        assertEquals(data.length, files.getLength("test.big").intValue());
        InputStream in = files.openInput("test.big");
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] chunk = new byte[1000];
        for (int n; (n = in.read(chunk, 0, chunk.length)) > 0;) {
            back.write(chunk, 0, n);
        }
        in.close();
        assertArrayEquals(data, back.toByteArray());

        // skipping crosses whole records and stops at the end
        in = files.openInput("test.big");
        assertEquals(1, in.skip(1));
        assertEquals(3 * 4096 + 7, in.skip(3 * 4096 + 7));
        assertEquals(data[3 * 4096 + 8] & 0xFF, in.read());
        assertEquals(data.length - 3 * 4096 - 9, in.skip(data.length));
        assertEquals(-1, in.read());
        in.close();

        assertTrue(contains(files.list(), "test.big"));
        assertTrue(files.deleteStore("test.big"));
        assertFalse(files.exists("test.big"));
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
