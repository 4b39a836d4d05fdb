package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map data: a made-up map from its record store, drawn; area maps stored with the session key; map keys. */
public class MapTest {
    static final int LON0 = 22030000, LAT0 = 54765000, D = 200000;
    static AppController app;
    static boolean loggedIn;

    /** A map stream as the server sends it: one road layer, two roads crossing at (LON0, LAT0); then the points of interest. */
    static byte[] map(boolean index, ProfileData... pois) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeInt(0x4D415030); o.writeShort(261);
        DataOutputStream d = chunk(o, 0x4D415030, null);
        d.writeShort(261); d.writeByte(pois.length > 0 ? 2 : 1); d.writeUTF("TEST"); d.writeBoolean(false); d.writeBoolean(false);
        d.writeBoolean(false); d.writeLong(Long.MAX_VALUE); d.writeInt(1000);
        d = chunk(o, 0x4C415952, d); d.writeShort(0);
        d = chunk(o, 0x524F4144, d); d.writeShort(2); d.writeUTF(""); d.writeUTF("Testowa");
        d = chunk(o, 0x524E554D, d); d.writeShort(2); d.writeUTF(""); d.writeUTF("A2");
        d = chunk(o, 0x434F4F31, d);
        d.writeInt(4); d.writeInt(LON0 - D); d.writeInt(LON0 + D); d.writeInt(LAT0 - D); d.writeInt(LAT0 + D);
        int[] pts = {LON0 - D, LAT0, LON0 + D, LAT0, LON0, LAT0 - D, LON0, LAT0 + D};
        d.writeInt(pts.length * 4);
        for (int p : pts) d.writeInt(p);
        d = chunk(o, 0x52545347, d); d.writeInt(10);   // west-east class 3 "Testowa"/"A2"; north-south class 2, one-way
        for (int s : new int[] {3 << 11, 1, 2 << 4, 0, 1, 2 << 11 | 1, 0, 2 << 4, 16, 0}) d.writeShort(s);
        if (pois.length > 0) {
            d = chunk(o, 0x4C415952, d); d.writeShort(2); d.writeShort(3); d.writeInt(pois.length);
            for (ProfileData p : pois) p.writeTo(d, (short) 3);
        }
        if (index) {
            d = chunk(o, 0x49583031, d); d.writeInt(13);
            d.writeShort(0); d.writeShort(2); d.writeShort(2 << 8);   // root node at 2: no children, 2 segments
            for (int v : new int[] {LON0 - D, LON0 + D, LAT0 - D, LAT0 + D}) d.writeInt(v);
            d.writeShort(0); d.writeShort(1);
        }
        chunk(o, 0x454F4621, d);
        return all.toByteArray();
    }

    /** Ends the chunk being written into d (if any) and starts one with the tag. */
    static DataOutputStream chunk(DataOutputStream o, int tag, DataOutputStream d) throws IOException {
        if (d != null) {
            byte[] b = ((Body) d).bytes();
            o.writeInt(b.length); o.write(b);
        }
        o.writeInt(tag);
        return tag == 0x454F4621 ? null : new Body();
    }

    static final class Body extends DataOutputStream {
        Body() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    @BeforeClass
    public static void startApp() throws Exception {
        app = RunningApp.start();
        // The session key of a logged-in user keys the stored maps; log in as the handshake does if nobody is.
        AccountManager account = AccountManager.getInstance();
        if (!account.hasValues()) {
            account.setValues("tester", "session-key");
            loggedIn = true;
        }
        // The background map downloaded (MapLoader.checkAvailable) and loaded as AppController.initialize does.
        assertTrue(fetch(MapLoader.createBackgroundMap(), 10, map(true)));
        app.getMapLayer().searchBy("nx.bgmap.0");
        browse(new GeoCoordinate(LON0, LAT0), FixedMath.toFixed(20));   // the background map shows from 10 km up
        for (int i = 0; i < 200 && app.getMapLayer().findItems(null).length == 0; i++) Thread.sleep(50);
    }

    /** The map layer as a map screen browsing at the point sets it: no route or search maps, browse mode. */
    static void browse(GeoCoordinate at, long zoom) {
        app.getMapLayer().resetState();
        app.getMapLayer().setMode(3, null);
        app.getMapLayer().update(at, at, zoom, true);
    }

    @AfterClass
    public static void logOut() throws Exception {
        if (loggedIn) AccountManager.getInstance().clearValues();
    }

    /** Stores a map as MapLoader does: through MapOutputStream keyed with the given key. */
    static void store(String file, String key, byte[] data) throws IOException {
        OutputStream out = new MapOutputStream(new SettingsAccess().getFileStore().openOutput(file), key);
        out.write(data);
        out.close();
    }

    @Test
    public void storedMapIsDrawnWhereItsRoadsRun() throws Exception {
        // The map screen's view: MapCanvas has its painter thread draw MapRenderer into an Image.
        MapCanvas view = new MapCanvas(app.getMapLayer());
        new OverlayCanvas(app.getScreenManager(), "", "").addFirstChild(view);   // as a map screen holds it
        int w = 176, h = 208;
        view.setSize(w, h);
        Position at = new Position();
        at.start.copyFrom(new GeoCoordinate(LON0, LAT0));
        GameScreen.addOffset(at.end, at.start);   // heading north
        at.y = FixedMath.toFixed(20);
        at.x = 1 << 19;   // centre at half the height
        browse(at.start, at.y);
        try {
            view.submit(at);
            assertRoads(drawn(view, w, h, 0xCFCFCF), w, h);
            // A map without a spatial index (no IX01) has all its roads visited; drawn at night this time.
            GameState old = app.getMapLayer().findItems(null)[0];
            assertTrue(fetch(MapLoader.createBackgroundMap(), 10, map(false)));
            app.getMapLayer().searchBy("nx.bgmap.0");
            for (int i = 0; i < 100 && (app.getMapLayer().findItems(null).length == 0 || app.getMapLayer().findItems(null)[0] == old); i++) Thread.sleep(20);
            view.onVisibilityChanged(true);   // night colours, as the overlay canvas forwards them
            view.submit(at);
            int[] px = drawn(view, w, h, 0);
            assertEquals(0, px[10 * w + 10] & 0xFFFFFF);
            assertRoads(px, w, h);
        } finally {
            view.destroyRenderer();
        }
    }

    static void assertRoads(int[] px, int w, int h) {
        int bg = px[10 * w + 10];
        assertNotEquals("west-east road", bg, px[h / 2 * w + w / 4]);
        assertNotEquals("north-south road", bg, px[h / 4 * w + w / 2]);
        assertEquals("no road", bg, px[h / 4 * w + w / 4]);
    }

    /** The view's image once it has the background colour and both roads show (or after two seconds). */
    static int[] drawn(MapCanvas view, int w, int h, int background) throws InterruptedException {
        Image img = Image.createImage(w, h);
        int[] px = new int[w * h];
        for (int i = 0; i < 100 && (i == 0 || (px[10 * w + 10] & 0xFFFFFF) != background
                || px[h / 2 * w + w / 4] == px[10 * w + 10] || px[h / 4 * w + w / 2] == px[10 * w + 10]); i++) {
            Thread.sleep(20);
            view.paintContent(img.getGraphics());
            img.getRGB(px, 0, w, 0, 0, w, h);
        }
        return px;
    }

    /** The server's end of a session, in memory: answers one request with a reply code and body. */
    static final class Server extends StreamTask {
        final byte reply; final byte[] body; byte request; byte[] payload;
        Server(int reply, byte[] body) { this.reply = (byte) reply; this.body = body; }
        protected void onSuccess() {}
        protected void run() {}
        void write() {}
        byte readByte(byte command, byte[] data) {
            if (command == 55) return 0;   // the pre-login probe: nothing to report
            request = command; payload = data;
            return reply;
        }
        DataInputStream openStream() { return new DataInputStream(new ByteArrayInputStream(body)); }
    }

    static GameState load(String file) throws Exception {
        final GameState[] got = new GameState[1];
        ResourceLoadTask task = new ResourceLoadTask("", file, new ActionListener() {
            public void onIndexSelected(int i) {}
            public void onEvent(GameState e, Object s) { got[0] = e; }
            public void onShow() {} public void onHide() {} public void onClose() {} }, null);
        return task.isAvailable() ? got[0] : null;
    }

    @Test
    public void areaMapIsStoredWithTheSessionKeyAndReadBack() throws Exception {
        // MapLoader as MapController.loadRoute starts it.
        Server server = new Server(99, map(false));
        final GameState[] live = new GameState[1];
        MapLoader loader = MapLoader.createRouteMap("area", new GeoCoordinate(LON0, LAT0), 12345L, new ActionListener() {
            public void onIndexSelected(int i) {}
            public void onEvent(GameState e, Object s) { live[0] = e; }
            public void onShow() {} public void onHide() {} public void onClose() {} });
        loader.session = new ServerSession(server, null);   // the server's end of the session is in memory
        app.getServices().delete("NEIGH.MAP");
        assertTrue(loader.doRun());
        assertEquals(98, server.request);
        DataInputStream req = new DataInputStream(new ByteArrayInputStream(server.payload, server.payload.length - 8, 8));
        assertEquals(12345L, req.readLong());
        assertNotNull(live[0]);
        GameState back = load("NEIGH.MAP");
        assertNotNull(back);
        BoundingBox box = back.getNetworkInfo();
        assertEquals(LON0 - D, box.getMinX());
        assertEquals(LAT0 + D, box.getMaxY());
        assertEquals(2, back.getTrackStore().getResources().size());
        // Stored under another key, the same bytes do not decode, and the unreadable file is dropped.
        store("NEIGH.MAP.2", "another-key", map(false));
        try {
            load("NEIGH.MAP.2");
            fail("read with the wrong key");
        } catch (AppException2 expected) {
        }
        assertFalse(app.getServices().exists("NEIGH.MAP.2"));
    }

    @Test
    public void mapKeysZoomAndPanTheView() throws Exception {
        MapScreen screen = showMapScreen();
        Position view = screen.player;
        assertEquals("opens on the map", LON0, view.start.longitude);   // no GPS fix: the centre of the map
        assertEquals(LAT0, view.start.latitude);
        long zoom = view.y;
        press(screen, '1');
        assertTrue("1 zooms in", view.y < zoom);
        press(screen, '3');
        press(screen, '3');
        assertTrue("3 zooms out", view.y > zoom);
        long lon = view.start.longitude, lat = view.start.latitude;
        // On a touch screen the arrows first walk the cursor; the view follows once it reaches the edge.
        pan(screen, javax.microedition.lcdui.Canvas.RIGHT);
        assertTrue("right moves east", view.start.longitude > lon);
        assertEquals(lat, view.start.latitude, 2);
        lon = view.start.longitude;
        pan(screen, javax.microedition.lcdui.Canvas.UP);
        assertTrue("up moves north", view.start.latitude > lat);
        assertEquals(lon, view.start.longitude, 2);
        // Dragging moves the map with the finger (GameScreen.moveObject).
        lat = view.start.latitude;
        drag(screen, -60, 0);
        assertTrue("drag left moves east", view.start.longitude > lon);
        assertEquals(lat, view.start.latitude, 2);
        lon = view.start.longitude;
        drag(screen, 0, -60);
        assertTrue("drag up moves south", view.start.latitude < lat);
        assertEquals(lon, view.start.longitude, 2);
        closeMapScreen(screen);
    }

    @Test
    public void mapScreenKeepsDrawingAfterAnAreaMapIsRead() throws Exception {
        MapScreen screen = showMapScreen();
        MapCanvas view = screen.mapView;
        GeoCoordinate east = new GeoCoordinate(LON0 + D, LAT0);
        int x = shownAt(view, east, Integer.MIN_VALUE);
        // An area map read as MapController.loadRoute has it read: at its end the screen's display is
        // reset and told of the new map.
        MapLoader loader = MapLoader.createRouteMap("area", new GeoCoordinate(LON0, LAT0), screen.player.y,
                new TaskListener(app.getMapLayer()));
        loader.session = new ServerSession(new Server(99, map(false)), null);
        assertTrue(loader.doRun());
        press(screen, '1');
        assertTrue("zoomed in and drawn again", shownAt(view, east, x) > x);
        closeMapScreen(screen);
    }

    @Test
    public void centerOnMovesTheView() throws Exception {
        MapScreen screen = showMapScreen();
        // As "Go to my position" (MapScreen.centerOnGps) asks the screen's controller.
        GeoCoordinate there = new GeoCoordinate(LON0 + D / 2, LAT0 - D / 2);
        app.getMapLayer().centerOn(there, screen.player.y, true);
        assertEquals(there.longitude, screen.player.start.longitude);
        assertEquals(there.latitude, screen.player.start.latitude);
        closeMapScreen(screen);
    }

    @Test
    public void tapAfterALongPressOnAPoiDoesNotKeepThatPoi() throws Exception {
        // a group the user sees (as the catalogue after login gives it) and one of its points of interest
        Body group = new Body();
        StreamUtil.writeString(group, "G"); StreamUtil.writeInt(group, 0); StreamUtil.writeByteArray(new byte[0], group);
        StreamUtil.writeShort(group, (short) 0);
        PoicBlock[] groups = app.getProfileStore().getStatsStore().getGroups();
        PoicBlock g = new PoicBlock();
        g.readFields(new DataInputStream(new ByteArrayInputStream(group.bytes())));
        app.getProfileStore().getStatsStore().setGroups(new PoicBlock[] {g});
        ProfileData hotel = new ProfileData();
        hotel.setName2("G"); hotel.setAuthor("Hotel");
        hotel.setFromCoordinate(new GeoCoordinate(LON0 + D / 8, LAT0 + D / 16));
        // "Point on map" (LocationPicker) with an area map holding it
        final GpsCoordinate[] picked = new GpsCoordinate[1];
        before = app.getScreenManager().getDisplay().getCurrent();
        Thread pick = new Thread() { public void run() { picked[0] = MapScreen.renderSnapshot(app.getMapLayer(), null); } };
        pick.start();
        for (int i = 0; i < 100 && app.getScreenManager().getDisplay().getCurrent() == before; i++) Thread.sleep(20);
        MapScreen screen = (MapScreen) app.getMapLayer().getListener();
        MapLoader loader = MapLoader.createRouteMap("area", new GeoCoordinate(LON0, LAT0), screen.player.y,
                new TaskListener(app.getMapLayer()));
        loader.session = new ServerSession(new Server(99, map(false, hotel)), null);
        assertTrue(loader.doRun());
        for (int i = 0; i < 100 && screen.mapView.getMarkers().length == 0; i++) Thread.sleep(20);
        RouteKey poi = screen.mapView.getMarkers()[0];
        int fire = screen.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        // a long press on it, Back, then a plain tap away from it and Select
        screen.canvas.pointerPressed(poi.getColumn(), poi.getRow());
        Thread.sleep(2200);
        screen.canvas.pointerReleased(poi.getColumn(), poi.getRow());
        press(screen, screen.canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));   // the popup's last item, Back
        press(screen, fire);
        screen.canvas.pointerPressed(poi.getColumn() - 40, poi.getRow() + 40);
        screen.canvas.pointerReleased(poi.getColumn() - 40, poi.getRow() + 40);
        // a tap on the bottom bar's middle leaves the cursor there
        int barX = screen.canvas.getScaledWidth() / 2, barY = screen.canvas.getScaledHeight() - 1;
        screen.canvas.pointerPressed(barX, barY);
        screen.canvas.pointerReleased(barX, barY);
        // the popup opens on its first item: Select, as no point of interest is picked (else Information)
        press(screen, fire);
        press(screen, fire);
        pick.join(2000);
        app.getProfileStore().getStatsStore().setGroups(groups);
        app.getScreenManager().getDisplay().setCurrent(before);
        assertNotNull(picked[0]);
        assertFalse("the tapped point, not the point of interest", picked[0] instanceof ProfileData);
        FixedPoint at = new FixedPoint();
        screen.mapView.getViewport().transformVector(new GeoCoordinate(picked[0]), at);
        assertEquals("the point tapped on the map", poi.getRow() + 40, at.getIntY(), 2);
    }

    static javax.microedition.lcdui.Displayable before;
    static Thread shown;

    /** A map screen run as the menus run it (until it is left), once it is shown. */
    static MapScreen showMapScreen() throws InterruptedException {
        before = app.getScreenManager().getDisplay().getCurrent();
        final MapScreen screen = MapScreen.createMapView(app.getMapLayer(), false);
        shown = new Thread() { public void run() { screen.update(); } };
        shown.setDaemon(true);
        shown.start();
        for (int i = 0; i < 100 && app.getScreenManager().getDisplay().getCurrent() != screen.canvas; i++) Thread.sleep(20);
        return screen;
    }

    static void closeMapScreen(MapScreen screen) throws InterruptedException {
        screen.finish();
        shown.join(2000);
        app.getScreenManager().getDisplay().setCurrent(before);
    }

    /** Where the point shows in the view's drawn image once that differs from the given x (or after two seconds). */
    static int shownAt(MapCanvas view, GeoCoordinate p, int x) throws InterruptedException {
        Image img = Image.createImage(1, 1);   // painting a corner makes the drawn image's transform the shown one
        FixedPoint at = new FixedPoint();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            view.paintContent(img.getGraphics());
            if (view.getViewport() != null) {
                view.getViewport().transformVector(p, at);
                if (at.getIntX() != x) return at.getIntX();
            }
        }
        return x;
    }

    static void pan(MapScreen screen, int gameAction) {
        GeoCoordinate at = new GeoCoordinate(screen.player.start.longitude, screen.player.start.latitude);
        for (int i = 0; i < 100 && screen.player.start.equals(at); i++) press(screen, screen.canvas.getKeyCode(gameAction));
    }

    static void drag(MapScreen screen, int dx, int dy) {
        screen.canvas.pointerPressed(100, 100);
        for (int i = 1; i <= 12; i++) screen.canvas.pointerDragged(100 + dx * i / 12, 100 + dy * i / 12);
        screen.canvas.pointerReleased(100 + dx, 100 + dy);
    }

    static void press(MapScreen screen, int key) {
        screen.canvas.keyPressed(key);
        screen.canvas.keyReleased(key);
    }

    /** The map menu offers the stored maps, whose entry leads to their list and to more maps. */
    @Test
    public void mapMenuOffersTheStoredMaps() throws Exception {
        Thread worker = new Thread(new Runnable() { public void run() { new MapMenuController(app).run(); } });
        worker.start();
        javax.microedition.lcdui.Displayable menu = RunningApp.awaitScreen(worker, StringTable.getString(528));
        java.lang.reflect.Field items = CommandDialog2.class.getDeclaredField("items");
        items.setAccessible(true);
        StringBuffer names = new StringBuffer();
        for (LabeledValue item : (LabeledValue[]) items.get(menu)) names.append(item.getName()).append('|');
        RunningApp.answer(worker, menu, RunningApp.command(javax.microedition.lcdui.Command.CANCEL, null));
        assertTrue(names.toString(), names.indexOf(StringTable.getString(234) + "|") >= 0);
    }

    @Test
    public void regionMapListAfterUpdateAndCancel() throws Exception {
        MapList maps = app.getProfileStore().getRouteStore();
        assertTrue(download("Region", "region.a", false));
        assertTrue(download("Other_NO_GPS", "region.b", false));
        assertTrue(download("Region", "region.a", false));   // the map menu's update of a stored map
        String[] names = maps.getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("region.")) assertEquals(names[i], names[i].equals("region.a"), maps.isEnabled(i));
        }
        // A download cancelled on the way leaves neither an entry nor a file.
        String files = java.util.Arrays.toString(app.getServices().list());
        assertFalse(download("New", "region.c", true));
        assertEquals(names.length, maps.getNames().length);
        assertEquals(files, java.util.Arrays.toString(app.getServices().list()));
    }

    static boolean download(String name, String provider, final boolean cancel) throws Exception {
        final MapLoader[] loader = new MapLoader[1];
        loader[0] = MapLoader.createTileMap(name, provider, 1000, new ActionListener() {   // as MapMenuController starts it
            public void onIndexSelected(int i) { if (cancel) loader[0].cancel(); }
            public void onEvent(GameState e, Object s) {}
            public void onShow() {} public void onHide() {} public void onClose() {} });
        return fetch(loader[0], 10, map(false));
    }

    /** Runs a map download whose session's server answers with the reply code and map stream. */
    static boolean fetch(MapLoader loader, int reply, byte[] body) throws Exception {
        loader.session = new ServerSession(new Server(reply, body), null);
        return loader.doRun();
    }
}
