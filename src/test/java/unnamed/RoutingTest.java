package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Route data, guidance along the route, rerouting and the stored route. The route: A (21.00 E,
 * 52.200 N) east to a corner X (21.01 E), a left turn there, north to B (52.205 N).
 */
public class RoutingTest {
    static final int LEN0 = 683, LEN1 = 556, TURN_TO_END_S = 40, RATE_MM_S = 13889, TOTAL_S = 90;
    static final double M_PER_DEG_LON = 68229, M_PER_DEG_LAT = 111220;
    static final long KMH50 = FixedMath.toFixed(50), KMH90 = FixedMath.toFixed(90);

    static int fx(double deg) {
        return (int) Math.round(deg * (1 << 20));
    }

    // ---- a compact builder of the route blob ("MAP0" chunk stream with a TRIP section)

    static void chunk(DataOutputStream out, int tag, ByteArrayOutputStream body) throws IOException {
        out.writeInt(tag);
        out.writeInt(body.size());
        body.writeTo(out);
    }

    /** A SegmentRef of the type (3: left turn; 23: via-point), shown, timed, announced early (imminent). */
    static void event(DataOutputStream o, int type) throws IOException {
        o.writeShort(type);
        o.writeByte(0x01 | 0x08 | 0x20);
        o.writeShort(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(TURN_TO_END_S);
        o.writeInt(RATE_MM_S);
    }

    static byte[] routeBlob(int eventAtX) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream(), b;
        DataOutputStream r = new DataOutputStream(rest), o;
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeShort(0); // road layer
        chunk(r, 0x4C415952, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeShort(3);
        o.writeUTF("Daleka");
        o.writeUTF("Prosta");
        o.writeUTF("Boczna");
        chunk(r, 0x524F4144, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeShort(1);
        o.writeUTF("");
        chunk(r, 0x524E554D, b);
        // road 0 lies away from the route; the route is roads 1 (A-X) and 2 (X-B)
        int[] pts = {fx(21.05), fx(52.25), fx(21.06), fx(52.25), fx(21.0), fx(52.2), fx(21.01), fx(52.2),
                fx(21.01), fx(52.2), fx(21.01), fx(52.205)};
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeInt(4);
        o.writeInt(fx(21.0));
        o.writeInt(fx(21.06));
        o.writeInt(fx(52.2));
        o.writeInt(fx(52.25));
        o.writeInt(pts.length * 4);
        for (int i = 0; i < pts.length; i++)
            o.writeInt(pts[i]);
        chunk(r, 0x434F4F31, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeInt(15);
        for (int k = 0; k < 3; k++) { // class 2, name k, 2 points at byte 16k, road number 0
            o.writeShort(2 << 11);
            o.writeShort(k);
            o.writeShort(2 << 4);
            o.writeShort(16 * k);
            o.writeShort(0);
        }
        chunk(r, 0x52545347, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeInt(2);
        o.writeShort(1);
        o.writeShort(2);
        o.writeInt(1);
        o.writeByte(3); // both driven in polyline direction
        o.writeShort(2);
        o.writeShort(1); // cell 0: the event at X
        event(o, eventAtX);
        o.writeShort(-1); // cell 1: none, the destination
        o.writeInt(LEN0);
        o.writeInt(LEN1);
        o.writeInt(LEN0 + LEN1);
        o.writeInt(LEN1);
        chunk(r, 0x54524950, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeInt(TOTAL_S);
        chunk(r, 0x54525654, b);
        r.writeInt(0x454F4621);

        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeShort(261);
        o.writeByte(1);
        o.writeUTF("A-B");
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeLong(Long.MAX_VALUE);
        o.writeInt(6 + 8 + b.size() + 4 + rest.size());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(0x4D415030);
        out.writeShort(261);
        chunk(out, 0x4D415030, b);
        rest.writeTo(out);
        return all.toByteArray();
    }

    /** The waypoints A, [X,] B, after the route request has taken them (as RouteRequest2 does). */
    static RouteCursor2 waypoints(boolean viaX) {
        return waypoints(viaX, new GpsCoordinate());
    }

    /** The same with B in the given record, such as the place marker of a point picked on the map. */
    static RouteCursor2 waypoints(boolean viaX, GpsCoordinate b) {
        RouteCursor2 wp = new RouteCursor2();
        wp.add(new GpsCoordinate(new GeoCoordinate(fx(21.0), fx(52.2))));
        if (viaX)
            wp.add(new GpsCoordinate(new GeoCoordinate(fx(21.01), fx(52.2))));
        wp.add(b.copyFrom(new GpsCoordinate(new GeoCoordinate(fx(21.01), fx(52.205)))));
        wp.drainAhead();
        return wp;
    }

    static final SelectionListener NO_PROGRESS = new SelectionListener() {
        public void onItemSelected(int index) {
        }

        public void onItemDeselected(int index) {
        }
    };

    @Test
    public void routeBlobParsesIntoSegmentsManeuversAndTotals() throws Exception {
        final GameState[] got = new GameState[1];
        new RouteParser(waypoints(false)).parse(new ProgressInputStream(new ByteArrayInputStream(routeBlob(3)), NO_PROGRESS),
                new Recorder() {
                    public void onEvent(GameState e, Object source) {
                        got[0] = e;
                    }
                });
        RouteIndex route = got[0].getCurrentRecord();
        assertEquals(2, route.getCodeCount());
        assertEquals(1, route.getCode(0));
        SegmentRef turn = route.getCells(0)[0];
        assertEquals(3, turn.getType());
        assertTrue(turn.isDisplayed());
        assertNull("no maneuver after the last segment: the destination", route.getCells(1));
        assertEquals("length of the whole route", FixedMath.toFixed(LEN0 + LEN1) / 1000, route.getDuration(0));
        assertEquals(FixedMath.toFixed(LEN1) / 1000, route.getDuration(1));
        assertEquals(TOTAL_S, route.getRouteMode());
        // the route box spans the route's own segments only, not the road away from it
        BoundingBox box = route.getBounds();
        assertEquals(fx(21.0), box.getMinX());
        assertEquals(fx(21.01), box.getMaxX());
        assertEquals(fx(52.205), box.getMaxY());
        assertEquals("Prosta", got[0].getMapView().getSettings().findChild(1));
    }

    // ---- the running app

    static AppController app;
    static MapController map;

    static boolean loggedIn;

    @BeforeClass
    public static void startApp() throws Exception {
        app = RunningApp.start();
        map = app.getMapLayer();
        // stored routes are keyed with the session key of a logged-in user
        AccountManager account = AccountManager.getInstance();
        if (!account.hasValues()) {
            account.setValues("driver", "session-key");
            loggedIn = true;
        }
    }

    @AfterClass
    public static void logOut() throws Exception {
        if (loggedIn)
            AccountManager.getInstance().clearValues();
    }

    /** Stores the route as a route download does (RouteRequest2), under the given XOR key. */
    static String storeRoute(RouteCursor2 wp, int eventAtX, String key) throws Exception {
        MapFileSelector trips = app.getProfileStore().getTripStore();
        String name = trips.getOtherMapName();
        app.getProfileStore().getHintStore().setWaypoints(wp);
        ProgressInputStream in = new ProgressInputStream(new TeeInputStream(new ByteArrayInputStream(routeBlob(eventAtX)),
                new MapOutputStream(app.getServices().openOutput(name), key)), NO_PROGRESS);
        try {
            new RouteParser(wp).parse(in, null);
        } finally {
            StreamUtil.closeInputQuietly(in);
        }
        trips.switchMap(0);
        return trips.getMapName();
    }

    /** Loads the stored route as "use the stored route" does, with no route shown before. */
    static Recorder load(String name) throws Exception {
        Recorder view = new Recorder();
        map.setCallback(view);
        map.resetState();
        map.requestSearch(name);
        for (int i = 0; i < 200 && !view.calls.contains("close") && view.errors.isEmpty(); i++)
            Thread.sleep(25);
        return view;
    }

    static Recorder loadStoredRoute(RouteCursor2 wp, int eventAtX) throws Exception {
        Recorder view = load(storeRoute(wp, eventAtX, app.getProfileStore().getSession().getSecondValue()));
        assertTrue("stored route loaded", map.hasRoute());
        map.setMode(2, view); // the drive screen takes the route
        assertNotNull(view.search);
        return view;
    }

    @Test
    public void storedRouteOfAnotherSessionIsDropped() throws Exception {
        String name = storeRoute(waypoints(false), 3, "earlier-session");
        Recorder view = load(name);
        assertFalse(map.hasRoute());
        assertEquals("an error is shown", 1, view.errors.size());
        assertFalse("the unreadable route is deleted", app.getServices().exists(name));
    }

    static GeoCoordinate at(double lon, double lat) {
        return new GeoCoordinate(fx(lon), fx(lat));
    }

    static void fix(GeoCoordinate p, GeoCoordinate heading, long speed) {
        assertTrue(map.updateOverlay(p, heading, speed, new GeoCoordinate()));
    }

    @Test
    public void storedRouteGuidesToTheTurnAndAnnouncesArrival() throws Exception {
        Recorder view = loadStoredRoute(waypoints(false), 3);
        assertEquals(FixedMath.toFixed(LEN0 + LEN1) / 1000, view.length);

        // 250 m before the corner, heading east at 50 km/h
        double lon = 21.01 - 250 / M_PER_DEG_LON;
        fix(at(lon, 52.2), at(21.01, 52.2), KMH50);
        assertEquals("turn arrow: left", 3, view.source.getType());
        assertEquals(250, FixedMath.toInt(view.toTurn * 1000), 5);
        assertEquals(LEN1 + 250, FixedMath.toInt(view.remaining * 1000), 5);
        assertEquals("ETA: turn offset + 250 m at the stated rate", TURN_TO_END_S + 18, view.eta, 1);
        assertFalse(view.calls.contains("arrived"));

        // 70 m before B, heading north at 90 km/h: the arrival (2 s of speech ahead)
        fix(at(21.01, 52.205 - 70 / M_PER_DEG_LAT), at(21.01, 52.206), KMH90);
        assertTrue(view.calls.contains("arrived"));
        assertNull("destination", view.source);
        // ETA without a maneuver: 70 m at the average speed (50 km/h without a trip yet)
        assertEquals(5, view.eta);
    }

    @Test
    public void passingTheViaPointStartsTheNextLeg() throws Exception {
        RouteCursor2 wp = waypoints(true);
        loadStoredRoute(wp, 23);
        fix(at(21.01 - 30 / M_PER_DEG_LON, 52.2), at(21.01, 52.2), KMH50);
        assertEquals(1, wp.getPosition());
        fix(at(21.01, 52.2 + 30 / M_PER_DEG_LAT), at(21.01, 52.201), KMH50);
        assertEquals("heading for B", 2, wp.getPosition());
    }

    @Test
    public void passingTheViaPointToAPointPickedOnTheMapStartsTheLastLeg() throws Exception {
        RouteCursor2 wp = waypoints(true, LocationPicker.newPlaceMarker());
        loadStoredRoute(wp, 23);
        fix(at(21.01 - 30 / M_PER_DEG_LON, 52.2), at(21.01, 52.2), KMH50);
        fix(at(21.01, 52.2 + 30 / M_PER_DEG_LAT), at(21.01, 52.201), KMH50);
        assertEquals("heading for B", 2, wp.getPosition());
    }

    @Test
    public void passingTheViaPointAfterARerouteMovesTheRouteOnPastIt() throws Exception {
        RouteCursor2 wp = waypoints(true);
        loadStoredRoute(wp, 23);
        // a reroute from A before X: the points as startFromIndex copies them and RouteRequest2
        // sends them; the new route comes to the map's route handler as a route download's does
        RouteCursor2 rerouted = new RouteCursor2(wp);
        rerouted.setRepeating(true);
        CommandFlow.finishCopy(rerouted);
        ((GpsCoordinate) rerouted.current()).setFromCoordinate(at(21.0, 52.2));
        rerouted.drainAhead();
        new RouteParser(rerouted).parse(new ProgressInputStream(new ByteArrayInputStream(routeBlob(23)), NO_PROGRESS),
                new RequestHandler(map));
        fix(at(21.01 - 30 / M_PER_DEG_LON, 52.2), at(21.01, 52.2), KMH50);
        fix(at(21.01, 52.2 + 30 / M_PER_DEG_LAT), at(21.01, 52.201), KMH50);
        // the next reroute starts from the points the map holds: past X, heading for B
        assertSame(wp.getLast(), app.getProfileStore().getHintStore().getWaypoints().current());
    }

    static String spoken(ColorRgb prompt) {
        Vector samples = new Vector();
        new RouteEventEncoder().handleResult(samples, prompt, true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < samples.size(); i++)
            text.append(i > 0 ? " " : "").append(RouteEventEncoder.instructionNames[((Byte) samples.elementAt(i)).intValue()]);
        return text.toString();
    }

    @Test
    public void turnIsAnnouncedInItsDistanceBand() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        event(new DataOutputStream(b), 3);
        SegmentRef turn = SegmentRef.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        LocationCache voice = map.getBoundsHolder();
        // the bands lead by what 4 s at the current speed cover (55 m at 50 km/h)
        assertEquals("200 left", spoken(voice.lookup(turn, 250, KMH50, true)));
        assertEquals("100 left", spoken(voice.lookup(turn, 150, KMH50, true)));
        assertNull("between bands", voice.lookup(turn, 200, KMH50, true));
        assertNull("farther than an early turn is announced", voice.lookup(turn, 1000, KMH50, true));
    }

    @Test
    public void leavingTheRouteStartsANewRouteRequest() throws Exception {
        Recorder view = loadStoredRoute(waypoints(false), 3);
        map.setRestricted(true); // automatic rerouting on
        try {
            fix(at(21.005, 52.2), at(21.01, 52.2), KMH50);
            view.calls.removeAllElements();
            // 300 m north of the first road, twice: the first miss only resumes the display
            GeoCoordinate off = at(21.005, 52.2 + 300 / M_PER_DEG_LAT);
            fix(off, at(21.006, 52.2 + 300 / M_PER_DEG_LAT), KMH50);
            assertTrue(view.calls.contains("resume"));
            fix(off, at(21.006, 52.2 + 300 / M_PER_DEG_LAT), KMH50);
            assertEquals("nearest route point", fx(52.2), view.position.latitude, 2);
            // the new route starts from the receiver's position: the request goes out, or without
            // a fix (no receiver here) the view says there is no position
            String asking = StringTable.getString(628), noPosition = StringTable.getString(638);
            for (int i = 0; i < 200 && !view.texts.contains(asking) && !view.errors.contains(noPosition); i++)
                Thread.sleep(25);
            assertTrue("a new route is asked for", view.texts.contains(asking) || view.errors.contains(noPosition));
        } finally {
            map.setRestricted(false);
            map.processQueue();
        }
    }

    /** The drive screen as MapController and PlaybackController see it. */
    static class Recorder implements TripListener, PlayerControls, ActionListener {
        final Vector calls = new Vector(), texts = new Vector(), errors = new Vector();
        RouteSearch search;
        long length, toTurn, remaining;
        int eta = -1;
        SegmentRef source;
        GeoCoordinate position;

        public void onTripSaved(RouteIndex r, ItemLoader l, RouteSearch s, long length, int time) {
            search = s;
            this.length = length;
        }

        public void update(boolean refresh, long speed, long remaining, long toTurn) {
            this.remaining = remaining;
            this.toTurn = toTurn;
        }

        public void setMode(int eta) {
            this.eta = eta;
        }

        public void setSource(SegmentRef source) {
            this.source = source;
        }

        public void getDelay() {
            calls.addElement("arrived");
        }

        public void resume() {
            calls.addElement("resume");
        }

        public void setPosition(GeoCoordinate p) {
            position = new GeoCoordinate(p);
        }

        public void setText(String text) {
            texts.addElement(text);
        }

        public void close() {
            calls.addElement("close");
        }

        public void onSettingsLoaded(RouteNavigator n) {
        }

        public void onDataReceived(Hashtable h) {
        }

        public void moveTo(GeoCoordinate p) {
        }

        public void finish() {
        }

        public void refresh() {
        }

        public void showError(String message) {
            errors.addElement(message);
        }

        public void showStatus(String message) {
        }

        public void releaseMemory() {
        }

        public void resetDisplay() {
        }

        public void clearText() {
        }

        public String getText() {
            return null;
        }

        public void showText(String text) {
        }

        public void onItemSelected(int index) {
        }

        public void onItemDeselected(int index) {
        }

        public void seek(long position) {
        }

        public void pause() {
        }

        public void stop() {
        }

        public boolean isInRange(long a, long b) {
            return true;
        }

        public void setSpeed(long speed) {
        }

        public void setZoom(long zoom) {
        }

        public void onIndexSelected(int index) {
        }

        public void onEvent(GameState e, Object source) {
        }

        public void onShow() {
        }

        public void onHide() {
        }

        public void onClose() {
        }
    }
}
