package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The navigation server stand-in (stubs/navserver), started as its own program on a free
 * loopback port, serves the client's socket session (ConnectionPool -> SocketLink -> ServerSession,
 * as ConnectionKeeper wires them). Request bodies are written as LoginTask, ServerSession.handshake
 * and RouteRequest2 write them; those classes need the running app, this test does not start it.
 */
public class ServerStandInTest {
    private static final long DEGREE = 1L << 20;

    static int freePortPair() throws Exception {
        for (int i = 0; i < 20; i++) {
            try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                int p = a.getLocalPort();
                if (p < 65535) {
                    try (ServerSocket b = new ServerSocket(p + 1, 1, InetAddress.getByName("127.0.0.1"));
                            DatagramSocket c = new DatagramSocket(p, InetAddress.getByName("127.0.0.1"))) {
                        return p;
                    } catch (Exception taken) {
                        // try another
                    }
                }
            }
        }
        throw new IllegalStateException("no free port pair");
    }

    /** Takes the parsed route, as RouteRequest2's listener does. */
    static final class Reader implements ActionListener, SelectionListener {
        GameState state;

        public void onEvent(GameState e, Object source) {
            state = e;
        }

        public void onIndexSelected(int index) {
        }

        public void onItemSelected(int index) {
        }

        public void onItemDeselected(int index) {
        }

        public void onShow() {
        }

        public void onHide() {
        }

        public void onClose() {
        }
    }

    static String login(ServerSession s, String user, String password) throws Exception {
        DataOutputStream out = s.beginWrite();
        out.writeUTF(user);
        out.writeUTF(password);
        out.writeUTF("en");
        out.writeUTF("test platform");
        out.writeUTF("1.0");
        byte reply = s.exchange((byte) 76);
        return reply == 2 ? s.getInput().readUTF() : "reply " + reply;
    }

    /** The stand-in as its own program on the port, once it reports itself ready. */
    static Process startStandIn(int port, File log, File datagrams, File accounts) throws Exception {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Dnavserver.log=" + datagrams, "-Dnavserver.accounts=" + accounts,
                "navserver.NavServer", "" + port)
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 150 && !new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("ready"); i++) {
            assertTrue("stand-in exited", server.isAlive());
            Thread.sleep(100);
        }
        return server;
    }

    private int port;
    private File log, datagrams, accounts;
    private Process server;
    private ServerSession session;

    /** Each test gets the stand-in on a port of its own and a client session to it. */
    @Before
    public void startServer() throws Exception {
        log = File.createTempFile("navserver", ".log");
        datagrams = File.createTempFile("navserver-datagrams", ".log");
        accounts = File.createTempFile("navserver-accounts", ".txt");
        restartServer();
    }

    /** The stand-in (again, on the same files) on a new port, and a new client session to it. */
    private void restartServer() throws Exception {
        if (server != null) {
            session.disconnect();
            server.destroy();
            server.waitFor();
        }
        port = freePortPair();
        server = startStandIn(port, log, datagrams, accounts);
        session = new ServerSession(new ConnectionPool().connect("socket://127.0.0.1:" + port, 20000),
                new ConnectionKeeper(null, new ThreadPool("test")));
    }

    @After
    public void stopServer() throws Exception {
        if (session != null) {
            session.disconnect();
        }
        server.destroy();
        server.waitFor();
        log.delete();
        datagrams.delete();
        accounts.delete();
    }

    /**
     * A new account: registered (CredentialsFetcher, the server issues a login code and a PIN) and
     * activated (LoginTask: the reply is the session id, stored as user with the code as password).
     * Returns {session id, login code}.
     */
    static String[] activate(ServerSession session) throws Exception {
        assertEquals(19, session.exchange((byte) 18));
        DataInputStream in = session.getInput();
        String code = in.readUTF();
        String pin = in.readUTF();
        DataOutputStream out = session.beginWrite();
        out.writeUTF(code);
        out.writeUTF(pin);
        out.writeUTF("en");
        out.writeUTF("en-GB");
        assertEquals(17, session.exchange((byte) 15));
        return new String[] {session.getInput().readUTF(), code};
    }

    @Test
    public void registerActivateLogInAndRoute() throws Exception {
        String[] account = activate(session);
        String user = account[0], code = account[1];

        assertEquals("reply 3", login(session, user, code + "0"));
        assertEquals(18, login(session, user, code).length());
        // another account activated on the logged-in connection: what follows (its contact data, Account details) is for it
        String other = activate(session)[1];
        VectorLoader details = new VectorLoader();
        details.session = session;
        assertTrue(details.doRun());
        assertEquals(other, ((String[]) ((Vector) details.getVectors().elementAt(0)).elementAt(0))[1]);

        // route request (RouteRequest2, opcode 127) from one stored position to another
        GeoCoordinate from = new GeoCoordinate(21 * DEGREE, 52 * DEGREE + DEGREE / 4);
        GeoCoordinate to = new GeoCoordinate(19 * DEGREE + DEGREE * 9 / 10, 50 * DEGREE);
        RouteCursor2 cursor = new RouteCursor2(new ItemList(new Record[] {new GpsCoordinate(from), new GpsCoordinate(to)}));
        DataOutputStream out = session.beginWrite();
        out.writeInt(0);
        out.writeShort(3);
        new ItemList(cursor.drainAhead()).save(out);
        out.writeBoolean(false);
        StreamUtil.writeInt(out, 31); // MapLoader.writeMapInfo with no route groups and filters
        StreamUtil.writeBoolean(out, false);
        StreamUtil.writeIntArray(new int[0], out);
        StreamUtil.writeString(out, "");
        StreamUtil.writeStringArray(new String[0], out);
        out.writeUTF("");
        StreamUtil.writeBoolean(out, false);
        assertEquals(-127, session.exchange((byte) 127));
        Reader route = new Reader();
        new RouteParser(cursor).parse(new ProgressInputStream(session.getInput(), route), route);
        // the route spans the requested start and destination
        BoundingBox box = route.state.getNetworkInfo();
        assertTrue(box.containsPoint(from) && box.containsPoint(to));
        assertEquals(from.longitude - to.longitude, box.getWidth(), DEGREE / 100);
        assertEquals(from.latitude - to.latitude, box.getHeight(), DEGREE / 100);
    }

    /** A stored server list whose first server is unreachable: the session opens with the next one. */
    @Test
    public void anUnreachableServerGivesWayToTheNextInTheList() throws Exception {
        AppController app = RunningApp.start();
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        PreferenceRegistry settings = app.getProfileStore().getSettings();
        // a last known position inside the covered area, as hasLocationFix asks for without a fix
        settings.putLong("gps.LastKnownLon", 21 * DEGREE);
        settings.putLong("gps.LastKnownLat", 52 * DEGREE);
        settings.putString("serversList", "socket://127.0.0.1:" + closed + ",socket://127.0.0.1:" + port);
        ServerSession opened = new ConnectionKeeper(app, new ThreadPool("test")).openSession();
        try {
            assertEquals(2, activate(opened).length);
            assertEquals("socket://127.0.0.1:" + closed + ",socket://127.0.0.1:" + port, settings.getString("serversList", null));
        } finally {
            opened.disconnect();
            settings.remove("serversList");
        }
    }

    /**
     * My places -> Synchronize (SyncTask, task 405) uploads the places with their states
     * (new, then changed) and merges the server's list into the local one; after the local places
     * are cleared, the next synchronization brings them back as they were last sent, also from a
     * restarted server, which keeps them with the account as it keeps the contact data.
     */
    @Test
    public void placesUploadedWithTheirStatesComeBackIntoAnEmptyList() throws Exception {
        AppController app = RunningApp.start();
        String[] account = activate(session);
        assertEquals(18, login(session, account[0], account[1]).length());

        app.getProfileStore().getSettings().putBoolean("user.auto_sending_points", true);
        PointsSettings places = app.getProfileStore().getTimeStore();
        places.clear();
        GpsCoordinate home = new GpsCoordinate(new GeoCoordinate(21 * DEGREE, 52 * DEGREE));
        home.setName("Home");
        GpsCoordinate work = new GpsCoordinate(new GeoCoordinate(20 * DEGREE, 50 * DEGREE));
        work.setName("Work");
        places.addPoint(home);
        places.addPoint(work);
        SyncTask sync = new SyncTask();
        sync.session = session;
        assertTrue(sync.doRun());
        home.setName("House");
        sync = new SyncTask();
        sync.session = session;
        assertTrue(sync.doRun());
        SendStringArraysCommand contact = new SendStringArraysCommand(new String[][] {{"lastName"}, {"jan kowal"}});
        contact.session = session;
        assertTrue(contact.doRun());

        restartServer();
        assertEquals(18, login(session, account[0], account[1]).length());
        VectorLoader details = new VectorLoader();
        details.session = session;
        assertTrue(details.doRun());
        Vector rows = (Vector) details.getVectors().elementAt(0);
        assertEquals("2", ((String[]) rows.elementAt(2))[1]);
        assertEquals("lastName=jan kowal", ((String[]) rows.elementAt(3))[1]);
        places.clear();
        sync = new SyncTask();
        sync.session = session;
        assertTrue(sync.doRun());
        GpsCoordinate[] back = places.getPoints(false);
        assertEquals(2, back.length);
        assertEquals("House", back[0].getName());
        assertEquals(home, back[0]);
        assertEquals("Work", back[1].getName());
        assertEquals(work, back[1]);
    }

    /**
     * Navigate to -> City: the form starts with the stored home city (CityDialogs.newCityInfo), the
     * town picked from the country's list goes to name2 (ensureCountry); the city search
     * (ServerSyncReply, task 611) answers the picked town.
     */
    @Test
    public void citySearchAnswersThePickedTownNotTheStoredCity() throws Exception {
        RunningApp.start().getProfileStore().getSettings().putString("user.my_city_name", "Piaseczno");
        ProfileData dest = CityDialogs.newCityInfo();
        dest.setName2("Radom");
        ServerSyncReply search = new ServerSyncReply(dest, new GpsCoordinate(new GeoCoordinate(21 * DEGREE, 52 * DEGREE)));
        search.session = session;
        assertTrue(search.doRun());
        assertEquals(1, search.getItems().length);
        assertEquals("Radom", ((ProfileData) search.getItems()[0]).getRegion());
    }

    /** An area map (MapLoader.createRouteMap: opcode 98) around a point, with the given group entries switched on. */
    static GameState areaMap(ServerSession session, GeoCoordinate at, int[] entries) throws Exception {
        DataOutputStream out = session.beginWrite();
        out.writeShort(3);
        new RouteEntry(at).writeTo(out, (short) 3);
        SpanBuckets.spanFor(0).writeTo(out);
        StreamUtil.writeInt(out, 31); // MapLoader.writeMapInfo
        StreamUtil.writeBoolean(out, false);
        StreamUtil.writeIntArray(entries, out);
        StreamUtil.writeString(out, "");
        StreamUtil.writeStringArray(new String[0], out);
        out.writeLong(0);
        assertEquals(99, session.exchange((byte) 98));
        Reader map = new Reader();
        new RouteParser().parse(new ProgressInputStream(session.getInput(), map), map);
        return map.state;
    }

    @Test
    public void areaMapHoldsPoisWhoseDetailsRequest118Gives() throws Exception {
        // around Warsaw, with the towns Warszawa and Kraków of group "Polska" switched on (entry id = town id)
        GeoCoordinate warsaw = new GeoCoordinate(21 * DEGREE + DEGREE / 80, 52 * DEGREE + DEGREE * 23 / 100);
        ResultListener pois = areaMap(session, warsaw, new int[] {1, 2}).getTransferStore();
        assertTrue(pois.size() > 0);
        ProfileData poi = new ProfileData();
        pois.put(0, poi); // as MapRenderer draws it and RouteKey.buildRecord picks it
        assertEquals("Polska", poi.getName2());
        assertEquals("Warszawa", poi.getTitle());
        assertEquals(poi.getAuthor(), poi.getName()); // MapRenderer labels and filters POIs by this name
        assertTrue(GeoMath.distanceBetween(warsaw, new GeoCoordinate(poi)) < 2 * DEGREE);

        // its details, as MapController.saveRecord asks for them (MapScreen shows name, address, phone)
        StringTable.init("en");
        UpdateRecordCommand details = new UpdateRecordCommand(poi);
        details.session = session;
        assertTrue(details.doRun());
        ProfileData found = details.getRecord();
        assertEquals(poi.getAuthor(), found.getAuthor());
        assertEquals("Warszawa", found.getName2());
        assertTrue(FormatUtil.sanitizeDialString(found.getTag()) != null);

        // Warszawa switched off in the POI settings: the map has none
        assertEquals(0, areaMap(session, warsaw, new int[] {2}).getTransferStore().size());
    }
}
