/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: the session layer shared by both transports. Every request is (opcode, body) and gets
 * exactly one reply (code, body); the reply is computed from the request, in the form the client's
 * reader code expects (ServerSession, LoginTask, CredentialsFetcher, ServerListLoader,
 * RouteRequest2, MapLoader, ServerRequest, ServerSyncReply, SyncTask, ConnectionKeeper, ...).
 */
package navserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Protocol {
    /** Revision of the group table (countries and cities) sent with 84; the client sends back the one it holds. */
    static final int GROUPS_REVISION = 3;
    /** Revision of the trip type table sent with 121/123. */
    static final int TRIP_TABLE_VERSION = 3;
    static final String[] TRIP_TYPES = {"Fastest", "Shortest", "Economical", "No motorways"};
    static final String BACKGROUND_MAP = "BACKGROUND-MAP-SMALL";

    static final class Reply {
        final byte code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = (byte) code;
            this.body = body;
        }

        Reply(int code, Wire.Body body) {
            this(code, body.toArray());
        }
    }

    /** State of one client connection (socket) or one HTTP session. */
    static final class Conn {
        final String transport;
        final int id;
        Account account;

        Conn(String transport, int id) {
            this.transport = transport;
            this.id = id;
        }
    }

    static final class Account {
        final String login;
        final String pin;
        String token;
        long created;
        final List<Wire.Place> points = new ArrayList<Wire.Place>();
        List<Wire.Place> lastWaypoints;
        byte[] lastRoute;
        final List<String> messages = new ArrayList<String>();
        String contact = "";

        Account(String login, String pin) {
            this.login = login;
            this.pin = pin;
        }
    }

    private final int socketPort;
    private final int httpPort;
    private final File accountFile;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> mapSizes = new HashMap<String, Integer>();

    Protocol(int socketPort, int httpPort, String accountFile) {
        this.socketPort = socketPort;
        this.httpPort = httpPort;
        this.accountFile = accountFile == null || accountFile.length() == 0 ? null : new File(accountFile);
        loadAccounts();
    }

    // ------------------------------------------------------------------------------------------
    // accounts (in memory, optionally kept in a file: login, PIN, token, creation time and the
    // account's data per line)

    private synchronized void loadAccounts() {
        if (accountFile == null || !accountFile.exists()) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(accountFile), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] f = line.trim().split("\t");
                    if (f.length >= 3 && !f[0].startsWith("#")) {
                        Account a = new Account(f[0], f[1]);
                        a.token = f[2];
                        a.created = f.length > 3 ? Long.parseLong(f[3]) : System.currentTimeMillis();
                        if (f.length > 4) {
                            readData(a, new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(f[4]))));
                        }
                        accounts.put(a.login, a);
                    }
                }
            } finally {
                r.close();
            }
            NavServer.log("loaded " + accounts.size() + " account(s) from " + accountFile);
        } catch (IOException e) {
            NavServer.log("cannot read " + accountFile + ": " + e);
        }
    }

    private synchronized void saveAccounts() {
        if (accountFile == null) {
            return;
        }
        try {
            File parent = accountFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(accountFile), StandardCharsets.UTF_8));
            try {
                w.println("# navserver accounts: login, PIN, token, created (ms), data (Base64: contact, favourites, last route)");
                for (Account a : accounts.values()) {
                    w.println(a.login + "\t" + a.pin + "\t" + a.token + "\t" + a.created + "\t" + Base64.getEncoder().encodeToString(data(a)));
                }
            } finally {
                w.close();
            }
        } catch (IOException e) {
            NavServer.log("cannot write " + accountFile + ": " + e);
        }
    }

    /** What the server keeps with an account besides its login: contact, favourites and last route. */
    private static byte[] data(Account a) throws IOException {
        Wire.Body b = new Wire.Body();
        synchronized (a) {
            b.out.writeUTF(a.contact);
            writePlaces(b.out, a.points);
            writePlaces(b.out, a.lastWaypoints);
            b.out.writeInt(a.lastRoute == null ? -1 : a.lastRoute.length);
            b.out.write(a.lastRoute == null ? new byte[0] : a.lastRoute);
        }
        return b.toArray();
    }

    private static void readData(Account a, DataInputStream in) throws IOException {
        a.contact = in.readUTF();
        a.points.addAll(readPlaces(in));
        a.lastWaypoints = readPlaces(in);
        int n = in.readInt();
        if (n >= 0) {
            a.lastRoute = new byte[n];
            in.readFully(a.lastRoute);
        }
    }

    /** int count, then the places; none for null. */
    private static void writePlaces(DataOutputStream out, List<Wire.Place> l) throws IOException {
        out.writeInt(l == null ? 0 : l.size());
        for (int i = 0; l != null && i < l.size(); i++) {
            l.get(i).write(out);
        }
    }

    private static List<Wire.Place> readPlaces(DataInputStream in) throws IOException {
        int n = in.readInt();
        List<Wire.Place> l = new ArrayList<Wire.Place>();
        for (int i = 0; i < n; i++) {
            l.add(Wire.Place.read(in));
        }
        return l;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + random.nextInt(9)));
        while (sb.length() < n) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    /** The login token: the client requires exactly 18 characters. */
    private String newToken() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 18) {
            sb.append(abc.charAt(random.nextInt(abc.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // replies

    /** -2: short code, bool hasText, [str text]. Code 5 with a text shows just the text. */
    static Reply error(int code, String text) throws IOException {
        Wire.Body b = new Wire.Body();
        b.out.writeShort(code);
        b.out.writeBoolean(text != null);
        if (text != null) {
            Wire.writeStr(b.out, text);
        }
        return new Reply(-2, b);
    }

    static Reply empty(int code) {
        return new Reply(code, new byte[0]);
    }

    /** Handles one request; an unreadable request gets an error reply instead of a dropped line. */
    Reply handle(Conn c, byte op, byte[] body) {
        long t0 = System.currentTimeMillis();
        Reply r;
        String note;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            Object[] res = dispatch(c, op, in, body.length);
            r = (Reply) res[0];
            note = (String) res[1];
        } catch (IOException e) {
            note = "bad request: " + e;
            try {
                r = error(5, "Request " + op + " not understood");
            } catch (IOException e2) {
                r = empty(-2);
            }
        } catch (RuntimeException e) {
            note = "failed: " + e;
            e.printStackTrace();
            try {
                r = error(5, "Server error on request " + op);
            } catch (IOException e2) {
                r = empty(-2);
            }
        }
        NavServer.log(c.transport + "#" + c.id + " op " + op + " (" + body.length + " B) -> " + r.code
                + " (" + r.body.length + " B)" + (note != null ? ": " + note : "")
                + " [" + (System.currentTimeMillis() - t0) + " ms]");
        return r;
    }

    private Object[] dispatch(Conn c, byte op, DataInputStream in, int len) throws IOException {
        switch (op) {
            case 55: { // preamble
                Wire.Body b = new Wire.Body();
                b.out.writeBoolean(true);
                b.out.writeByte(0);
                return res(new Reply(56, b), "preamble");
            }
            case 18: // new account: issue a login code and a PIN
                return register();
            case 15: // activation with login code and PIN
                return activate(c, in);
            case 76: // login
                return login(c, in);
            case 120: // server list, update info, trip types (after every login)
                return serverList(c, in);
            case 122: { // trip types
                int version = in.readInt();
                Wire.Body b = new Wire.Body();
                writeTrips(b.out, version);
                return res(new Reply(123, b), "trip table " + (version == TRIP_TABLE_VERSION ? "current" : "sent"));
            }
            case 81: { // group catalogue (countries and cities): is the client's revision current?
                int rev = in.readInt();
                Wire.Body b = new Wire.Body();
                b.out.writeBoolean(rev == GROUPS_REVISION);
                return res(new Reply(82, b), "groups revision " + rev);
            }
            case 83: // group catalogue
                return res(new Reply(84, groups()), "groups (countries and cities)");
            case -117: // traffic level
                return traffic();
            case 77: // upload favourites
                return uploadPoints(c, in);
            case 79: // download favourites
                return downloadPoints(c);
            case 125: // restore the last route's points
                return lastWaypoints(c);
            case 51: // download the last route again
                return lastRoute(c);
            case 127: // route
            case -126: // route with an explicit trip type
                return route(c, op, in);
            case 9: // map by name
                return namedMap(in);
            case 98: // map of the area around a point
                return areaMap(in);
            case 13: // map catalogue
                return catalogue();
            case 102: // address search
                return addressSearch(in);
            case 100: // city search
                return citySearch(in);
            case 114: { // contact data
                String[] keys = Wire.readStrArr(in);
                String[] values = Wire.readStrArr(in);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < keys.length && i < values.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(keys[i]).append('=').append(values[i]);
                }
                if (c.account != null) {
                    c.account.contact = sb.toString();
                    saveAccounts();
                }
                return res(empty(115), "contact " + sb);
            }
            case -123: { // is this device licensed? No: the stand-in grants no licence.
                String imei = in.readUTF();
                Wire.Body b = new Wire.Body();
                b.out.writeBoolean(false);
                return res(new Reply(-122, b), "device " + imei + " not licensed");
            }
            case 37: { // licence serial: the stand-in accepts none
                String serial = in.readUTF();
                return res(error(5, "Serial number " + serial + " is not valid"), "serial refused");
            }
            case 53: // account details
                return accountDetails(c);
            case 116: // offers to buy by SMS
                return offers();
            case 118: // complete a place of interest
                return completePoi(in);
            case 57: { // report a track by road type
                byte kind = in.readByte();
                long lon = in.readLong(), lat = in.readLong();
                String where = String.format("%.5f,%.5f", Wire.toDegrees(lat), Wire.toDegrees(lon));
                if (in.readBoolean()) {
                    long lon2 = in.readLong(), lat2 = in.readLong();
                    where += " -> " + String.format("%.5f,%.5f", Wire.toDegrees(lat2), Wire.toDegrees(lon2));
                }
                int dist = in.readInt();
                return res(empty(64), "track kind " + kind + " " + where + " distance " + dist);
            }
            case 124: // position samples upload
                return positions(in);
            case 104: { // update check (ConfirmOptions): UTF version -> 105 {bool, [UTF url]}
                String version = in.readUTF();
                String update = System.getProperty("navserver.update.url", "");
                Wire.Body b = new Wire.Body();
                b.out.writeBoolean(update.length() > 0);
                if (update.length() > 0) {
                    b.out.writeUTF(update);
                }
                return res(new Reply(105, b), "update check from " + version);
            }
            default:
                return res(error(5, "Request " + op + " is not supported by this server"), "unknown opcode");
        }
    }

    /** The platform text the client sends is long; the log keeps its start. */
    private static String brief(String s) {
        s = s.replace('\n', ' ').trim();
        return s.length() > 40 ? s.substring(0, 40) + "..." : s;
    }

    private static Object[] res(Reply r, String note) {
        return new Object[] {r, note};
    }

    private synchronized Object[] register() throws IOException {
        String login;
        do {
            login = digits(10);
        } while (accounts.containsKey(login));
        Account a = new Account(login, digits(8));
        a.token = newToken();
        a.created = System.currentTimeMillis();
        a.messages.add("Welcome! Your account " + login + " was created on this machine's navigation server.");
        accounts.put(login, a);
        saveAccounts();
        Wire.Body b = new Wire.Body();
        b.out.writeUTF(a.login);
        b.out.writeUTF(a.pin);
        return res(new Reply(19, b), "new account " + a.login + " PIN " + a.pin);
    }

    private synchronized Object[] activate(Conn c, DataInputStream in) throws IOException {
        String login = in.readUTF();
        String pin = in.readUTF();
        String locale = in.readUTF();
        String deviceLocale = in.readUTF();
        Account a = accounts.get(login);
        if (a == null || !a.pin.equals(pin)) {
            return res(error(5, "Wrong login code or PIN"), "activation of " + login + " refused");
        }
        // a fresh session id per activation; the client then logs in with (session id, login)
        a.token = newToken();
        saveAccounts();
        // what the client sends next on this connection (its contact data) is for the new account
        c.account = a;
        Wire.Body b = new Wire.Body();
        b.out.writeUTF(a.token);
        return res(new Reply(17, b), "activated " + login + " (" + locale + ", " + brief(deviceLocale) + ")");
    }

    private synchronized Object[] login(Conn c, DataInputStream in) throws IOException {
        // the client stores (token, login code) and sends them as (user, password)
        String user = in.readUTF();
        String password = in.readUTF();
        String locale = in.readUTF();
        String platform = in.readUTF();
        String version = in.readUTF();
        Account a = accounts.get(password);
        if (a == null || !a.token.equals(user)) {
            c.account = null;
            return res(empty(3), "login refused for '" + password + "'");
        }
        c.account = a;
        Wire.Body b = new Wire.Body();
        b.out.writeUTF(a.token);
        b.out.writeBoolean(!a.messages.isEmpty());
        if (!a.messages.isEmpty()) {
            Wire.writeStrArr(b.out, a.messages.toArray(new String[0]));
            a.messages.clear();
        }
        b.out.writeLong(System.currentTimeMillis());
        b.out.writeBoolean(false);
        return res(new Reply(2, b), "login " + a.login + " (" + locale + ", " + brief(platform) + ", " + version + ")");
    }

    private void writeTrips(DataOutputStream out, int clientVersion) throws IOException {
        boolean send = clientVersion != TRIP_TABLE_VERSION;
        out.writeBoolean(send);
        if (send) {
            out.writeInt(TRIP_TYPES.length);
            for (int i = 0; i < TRIP_TYPES.length; i++) {
                out.writeInt(i);
                out.writeUTF(TRIP_TYPES[i]);
            }
            out.writeInt(TRIP_TABLE_VERSION);
            out.writeInt(0); // default trip type
        }
    }

    private Object[] serverList(Conn c, DataInputStream in) throws IOException {
        int groupsRev = in.readInt();
        String version = in.readUTF();
        int tripVersion = in.readInt();
        Wire.Body b = new Wire.Body();
        // socket servers as host:port; the client puts them first in its list
        boolean http = c.transport.equals("http");
        Wire.writeStrArr(b.out, http ? new String[0] : new String[] {"127.0.0.1:" + socketPort});
        b.out.writeBoolean(groupsRev == GROUPS_REVISION); // true: the group catalogue is current, skip 83
        String update = System.getProperty("navserver.update.url", "");
        b.out.writeBoolean(update.length() > 0);
        if (update.length() > 0) {
            b.out.writeUTF(update);
        }
        writeTrips(b.out, tripVersion);
        Wire.writeStrArr(b.out, new String[] {"http://127.0.0.1:" + httpPort + "/nav"});
        return res(new Reply(121, b), "client " + version + ", groups " + groupsRev + ", trips " + tripVersion);
    }

    /**
     * 84: the group catalogue (RouteGroups). CityDialogs lists every group as a country (after
     * "other country") and its entries as that country's cities; the POI settings show the same
     * groups with on/off flags, and the map requests send the ids of the entries switched on. So
     * the groups are the countries of the place list, each with its towns (entry id = town id),
     * and a town's points of interest (MapData.Poi) belong to its entry; each group has an icon
     * for its points of interest on the map.
     */
    private Wire.Body groups() throws IOException {
        List<String> countries = new ArrayList<String>();
        for (Places.Town t : Places.TOWNS) {
            if (!countries.contains(t.country)) {
                countries.add(t.country);
            }
        }
        Wire.Body b = new Wire.Body();
        b.out.writeInt(GROUPS_REVISION);
        b.out.writeShort(countries.size());
        for (String country : countries) {
            List<Places.Town> towns = new ArrayList<Places.Town>();
            for (Places.Town t : Places.TOWNS) {
                if (t.country.equals(country)) {
                    towns.add(t);
                }
            }
            Wire.writeStr(b.out, country);
            b.out.writeInt(0); // flags
            Wire.writeBytes(b.out, MapData.icon(countries.indexOf(country)));
            b.out.writeShort(towns.size());
            for (Places.Town t : towns) {
                Wire.writeStr(b.out, t.name);
                b.out.writeInt(t.id);
                b.out.writeBoolean(true);
                Wire.writeBytes(b.out, new byte[0]);
            }
        }
        return b;
    }

    /**
     * -116: a typed item for the client's PacketRegistry: int type 'PROP', int payload length,
     * then a table of names and values (varint count + short-length strings, twice). The level
     * follows the hour of the day (rush hours high); the colour 0/1/2 follows the level.
     */
    private Object[] traffic() throws IOException {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int[] byHour = {1, 1, 1, 1, 1, 2, 4, 7, 8, 6, 4, 4, 5, 5, 5, 6, 8, 9, 7, 5, 3, 2, 2, 1};
        int level = byHour[hour];
        int color = level <= 3 ? 0 : level <= 6 ? 1 : 2;
        Wire.Body payload = new Wire.Body();
        String[] keys = {"traffic.level", "traffic.color"};
        String[] values = {Integer.toString(level), Integer.toString(color)};
        payload.out.writeByte(keys.length);
        for (String k : keys) {
            Wire.writeStr(payload.out, k);
        }
        payload.out.writeByte(values.length);
        for (String v : values) {
            Wire.writeStr(payload.out, v);
        }
        byte[] p = payload.toArray();
        Wire.Body b = new Wire.Body();
        b.out.writeInt(0x50524F50); // 'PROP'
        b.out.writeInt(p.length);
        b.out.write(p);
        return res(new Reply(-116, b), "traffic level " + level + " colour " + color);
    }

    private Object[] uploadPoints(Conn c, DataInputStream in) throws IOException {
        short version = in.readShort();
        List<Wire.Place> list = readPlaces(in);
        int n = list.size();
        if (c.account == null) {
            return res(error(12, null), "points upload without login");
        }
        synchronized (c.account) {
            // by the client's states: 0 new, 2 changed, 3 deleted; a changed or deleted place
            // carries the hash it had when it was last in step with the server
            for (Wire.Place p : list) {
                if (p.flags != 0) {
                    for (Iterator<Wire.Place> it = c.account.points.iterator(); it.hasNext();) {
                        if (it.next().hash() == p.value) {
                            it.remove();
                            break;
                        }
                    }
                }
                if (p.flags != 3) {
                    c.account.points.add(p);
                }
            }
        }
        saveAccounts();
        return res(empty(78), n + " favourite(s) received, " + c.account.points.size() + " stored (v" + version + ")");
    }

    private Object[] downloadPoints(Conn c) throws IOException {
        if (c.account == null) {
            return res(error(12, null), "points download without login");
        }
        Wire.Body b = new Wire.Body();
        synchronized (c.account) {
            b.out.writeInt(c.account.points.size());
            for (Wire.Place p : c.account.points) {
                // state 2 with its hash: the client merges in what it does not hold and names the
                // place by that hash when it changes or deletes it
                p.flags = 2;
                p.value = p.hash();
                p.write(b.out);
            }
        }
        return res(new Reply(80, b), c.account.points.size() + " favourite(s)");
    }

    private Object[] lastWaypoints(Conn c) throws IOException {
        Wire.Body b = new Wire.Body();
        b.out.writeShort(3);
        List<Wire.Place> l = c.account == null ? null : c.account.lastWaypoints;
        writePlaces(b.out, l);
        return res(new Reply(126, b), (l == null ? 0 : l.size()) + " saved route point(s)");
    }

    private Object[] lastRoute(Conn c) throws IOException {
        if (c.account == null || c.account.lastRoute == null) {
            return res(error(5, "No saved route"), "no saved route");
        }
        return res(new Reply(52, c.account.lastRoute), "saved route");
    }

    // ------------------------------------------------------------------------------------------
    // routes

    /** Where a requested point is: its own coordinates, or the town (and street) it names. */
    static double[] resolve(Wire.Place p) {
        if (p.type == 2 && Places.byId(p.weight) != null) {
            Places.Town t = Places.byId(p.weight);
            if (p.rating > 0) {
                return Places.streetPosition(t, p.rating);
            }
            return new double[] {t.lon, t.lat};
        }
        if (p.initialized && (p.dms[0] != 0 || p.dms[4] != 0 || p.dms[1] != 0 || p.dms[5] != 0)) {
            return new double[] {p.lon(), p.lat()};
        }
        List<Places.Town> m = Places.search(p.text());
        if (!m.isEmpty()) {
            return new double[] {m.get(0).lon, m.get(0).lat};
        }
        return null;
    }

    static String label(Wire.Place p, double[] pos) {
        if (p.type == 2 && Places.byId(p.weight) != null) {
            Places.Town t = Places.byId(p.weight);
            return p.description != null && p.description.length() > 0 ? t.name + ", " + p.description : t.name;
        }
        String s = p.type == 3 && p.title.length() > 0 ? p.title : p.name;
        if (s != null && s.trim().length() > 0) {
            return s.trim();
        }
        Places.Town t = Places.nearest(pos[1], pos[0]);
        return t == null ? "" : "near " + t.name;
    }

    private Object[] route(Conn c, byte op, DataInputStream in) throws IOException {
        int settingTrip = in.readInt();
        short version = in.readShort();
        int n = in.readInt();
        if (n < 0 || n > 1000) {
            throw new IOException("bad point count " + n);
        }
        List<Wire.Place> points = new ArrayList<Wire.Place>();
        for (int i = 0; i < n; i++) {
            points.add(Wire.Place.read(in));
        }
        String heading = "";
        if (in.readBoolean()) {
            long lon = in.readLong(), lat = in.readLong();
            heading = String.format(" heading point %.5f,%.5f", Wire.toDegrees(lat), Wire.toDegrees(lon));
        }
        int tripType = settingTrip;
        if (op == -126 && in.available() >= 4) {
            int t = in.readInt();
            if (t >= 0 && t < TRIP_TYPES.length) {
                tripType = t;
            }
        }
        if (tripType < 0 || tripType >= TRIP_TYPES.length) {
            tripType = 0;
        }
        Set<Integer> poiEntries = mapInfo(in);
        // the rest (departure time) is not needed for the route

        List<double[]> wp = new ArrayList<double[]>();
        List<String> names = new ArrayList<String>();
        StringBuilder desc = new StringBuilder();
        for (Wire.Place p : points) {
            double[] pos = resolve(p);
            if (pos == null) {
                return res(error(5, "Unknown place: " + p.text()), "unresolved point " + p);
            }
            wp.add(pos);
            names.add(label(p, pos));
            desc.append(desc.length() > 0 ? " -> " : "").append(String.format("%s (%.5f,%.5f)", names.get(names.size() - 1), pos[1], pos[0]));
        }
        if (wp.size() < 2) {
            return res(error(5, "A route needs a start and a destination"), points.size() + " point(s) only");
        }
        MapData.RouteResult r = MapData.route(wp, names, tripType, poiEntries);
        if (c.account != null) {
            synchronized (c.account) {
                c.account.lastWaypoints = points;
                c.account.lastRoute = r.stream;
            }
            saveAccounts();
        }
        int reply = op == 127 ? -127 : -125;
        return res(new Reply(reply, r.stream), String.format("route v%d %s, trip type %d: %.1f km, %d min, %d segment(s), %d turn(s)%s",
                version, desc, tripType, r.metres / 1000, (r.seconds + 30) / 60, r.segments, r.maneuvers, heading));
    }

    // ------------------------------------------------------------------------------------------
    // maps

    private byte[] mapFor(String name) throws IOException {
        if (BACKGROUND_MAP.equals(name)) {
            return MapData.area(name, 52.0, 19.5, 420000, 330000, false, false, 3, null);
        }
        for (Places.Town t : Places.TOWNS) {
            if (t.name.equals(name)) {
                return MapData.area(name, t.lat, t.lon, 10000, 10000, true, false, 2, null);
            }
        }
        return null;
    }

    private Object[] namedMap(DataInputStream in) throws IOException {
        String name = in.readUTF();
        byte[] map = mapFor(name);
        if (map == null) {
            return res(error(5, "No map named " + name), "unknown map " + name);
        }
        return res(new Reply(10, map), "map " + name);
    }

    private Object[] catalogue() throws IOException {
        int n = Places.TOWNS.size();
        String[] names = new String[n];
        String[] desc = new String[n];
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            Places.Town t = Places.TOWNS.get(i);
            names[i] = t.name;
            desc[i] = t.name + " (" + t.region + ", " + t.country + "), 20 x 20 km";
            Integer s = mapSizes.get(t.name);
            if (s == null) {
                s = mapFor(t.name).length;
                mapSizes.put(t.name, s);
            }
            sizes[i] = s;
        }
        Wire.Body b = new Wire.Body();
        Wire.writeStrArr(b.out, names);
        Wire.writeStrArr(b.out, desc);
        Wire.writeIntArr(b.out, sizes);
        return res(new Reply(14, b), n + " map(s)");
    }

    private Object[] areaMap(DataInputStream in) throws IOException {
        short version = in.readShort();
        Wire.Place centre = Wire.Place.read(in);
        int width = in.readInt();
        int height = in.readInt();
        Set<Integer> poiEntries = mapInfo(in);
        // the map id follows; not needed
        double[] pos = resolve(centre);
        if (pos == null) {
            return res(error(5, "No position for the map"), "area map without position " + centre);
        }
        double halfW = Math.max(1000, Math.min(50000, width / 2.0));
        double halfH = Math.max(1000, Math.min(50000, height / 2.0));
        byte[] map = MapData.area("NEIGH", pos[1], pos[0], halfW, halfH, true, true, 2, poiEntries);
        return res(new Reply(99, map), String.format("area map v%d at %.5f,%.5f, %d x %d m", version, pos[1], pos[0],
                (int) (2 * halfW), (int) (2 * halfH)));
    }

    /**
     * The map info of route and area map requests (MapLoader.writeMapInfo): int 31, bool, int[] ids
     * of the group entries switched on, str, str[] POI filters. Returns the ids.
     */
    private static Set<Integer> mapInfo(DataInputStream in) throws IOException {
        in.readInt();
        in.readBoolean();
        Set<Integer> ids = new HashSet<Integer>();
        for (int id : Wire.readIntArr(in)) {
            ids.add(id);
        }
        Wire.readStr(in);
        Wire.readStrArr(in);
        return ids;
    }

    // ------------------------------------------------------------------------------------------
    // search

    private static void node(DataOutputStream out, int type, long id, String text, int parent, boolean last,
                             int labelIndex, int[] children) throws IOException {
        out.writeShort(type);
        out.writeLong(id);
        out.writeUTF(text);
        out.writeInt(parent);
        out.writeBoolean(last);
        out.writeInt(labelIndex);
        out.writeInt(0); // kind
        Wire.writeIntArr(out, children);
    }

    /**
     * 103: short 0, then the result tree: short status (0 one match, 1 a choice, -1 nothing
     * found), UTF message, bool routable, int node count, nodes (short type, long id, UTF text, int
     * parent, bool last, int label slot, int kind, int[] children). Node 0 is the root. The request
     * carries what the client's form stores: country in label slot 0, city in the street slot (id =
     * town id once resolved), street in the area slot, house number in the building slot. The tree
     * answers in the same slots: countries type 1 (label slot 0), towns type 12 (id = town id),
     * streets type 13, house numbers type 14.
     */
    private Object[] addressSearch(DataInputStream in) throws IOException {
        short lead = in.readShort();
        String[] labels = Wire.readStrArr(in);
        long[] ids = Wire.readLongArr(in);
        String city = in.readUTF();
        long cityId = in.readLong();
        String street = in.readUTF();
        long streetId = in.readLong();
        String building = in.readUTF();
        String corner = in.readUTF();
        short paging = in.readShort();
        String country = labels.length > 0 && labels[0] != null ? labels[0] : "";

        List<Places.Town> found = new ArrayList<Places.Town>();
        if (Places.byId(cityId) != null) {
            found.add(Places.byId(cityId));
        } else {
            // a country (or region) that names none of the list's leaves the search open
            List<Places.Town> matches = Places.search(city);
            List<Places.Town> inCountry = new ArrayList<Places.Town>();
            for (Places.Town t : matches) {
                if (Places.fold(t.country).equals(Places.fold(country)) || Places.fold(t.region).equals(Places.fold(country))) {
                    inCountry.add(t);
                }
            }
            found = inCountry.isEmpty() ? matches : inCountry;
        }
        Wire.Body b = new Wire.Body();
        b.out.writeShort(0);
        String note = "search '" + country + "' '" + city + "' '" + street + "' '" + building + "'";
        if (found.isEmpty()) {
            b.out.writeShort(-1);
            b.out.writeUTF("Nothing found for " + city);
            b.out.writeBoolean(false);
            b.out.writeInt(1);
            node(b.out, 0, 0, "", -1, true, -1, new int[0]);
            return res(new Reply(103, b), note + ": nothing found");
        }
        if (found.size() > 1) {
            // the towns grouped under their countries
            found = found.subList(0, Math.min(found.size(), 20));
            List<String> countries = new ArrayList<String>();
            for (Places.Town t : found) {
                if (!countries.contains(t.country)) {
                    countries.add(t.country);
                }
            }
            int nc = countries.size();
            b.out.writeShort(1);
            b.out.writeUTF("");
            b.out.writeBoolean(true);
            b.out.writeInt(1 + nc + found.size());
            int[] ch = new int[nc];
            for (int i = 0; i < nc; i++) {
                ch[i] = 1 + i;
            }
            node(b.out, 0, 0, "", -1, true, -1, ch);
            for (int i = 0; i < nc; i++) {
                int[] tc = new int[found.size()];
                int k = 0;
                for (int j = 0; j < found.size(); j++) {
                    if (found.get(j).country.equals(countries.get(i))) {
                        tc[k++] = 1 + nc + j;
                    }
                }
                node(b.out, 1, 0, countries.get(i), 0, true, 0, java.util.Arrays.copyOf(tc, k));
            }
            for (Places.Town t : found) {
                node(b.out, 12, t.id, t.name, 1 + countries.indexOf(t.country), true, -1, new int[0]);
            }
            return res(new Reply(103, b), note + ": " + found.size() + " towns");
        }
        Places.Town t = found.get(0);
        boolean hasStreet = street.trim().length() > 0;
        boolean hasHouse = hasStreet && building.trim().length() > 0;
        int count = 3 + (hasStreet ? 1 : 0) + (hasHouse ? 1 : 0);
        b.out.writeShort(0);
        b.out.writeUTF("");
        b.out.writeBoolean(true);
        b.out.writeInt(count);
        node(b.out, 0, 0, "", -1, false, -1, new int[] {1});
        node(b.out, 1, 0, t.country, 0, true, 0, new int[] {2});
        node(b.out, 12, t.id, t.name, 1, !hasStreet, -1, hasStreet ? new int[] {3} : new int[0]);
        if (hasStreet) {
            node(b.out, 13, Places.streetId(t, street), street.trim(), 2, !hasHouse, -1, hasHouse ? new int[] {4} : new int[0]);
        }
        if (hasHouse) {
            node(b.out, 14, 0, building.trim(), 3, true, -1, new int[0]);
        }
        return res(new Reply(103, b), note + ": " + t.country + ", " + t.name + (hasStreet ? ", " + street : ""));
    }

    /**
     * 101: int n, n x place record (type 3, version 3), then int[] distances in units of 100 m.
     * The town picked from the country's list (name2; a country there matches no town), else the
     * typed city (region field, prefilled with the stored home city), else the typed name, is
     * matched against the town list; with nothing typed the towns nearest to the start are offered.
     */
    private Object[] citySearch(DataInputStream in) throws IOException {
        Wire.Place dest = Wire.Place.read(in);
        Wire.Place start = Wire.Place.read(in);
        // the start as the client sends it (a bare position: an address start arrives as 0 N 0 E with no
        // town, and gets no distances rather than ones measured from there)
        double[] from = start.initialized ? resolve(start) : null;
        String typed = "";
        List<Places.Town> found = new ArrayList<Places.Town>();
        for (String s : new String[] {dest.name2, dest.region, dest.author, dest.title, dest.name}) {
            if (s != null && s.trim().length() > 0) {
                typed = s.trim();
                found = Places.search(typed);
                if (!found.isEmpty()) {
                    break;
                }
            }
        }
        if (typed.length() == 0 && from != null) {
            found = Places.byDistance(from[1], from[0]).subList(0, 10);
        }
        if (found.size() > 20) {
            found = found.subList(0, 20);
        }
        Wire.Body b = new Wire.Body();
        b.out.writeInt(found.size());
        int[] dist = new int[from == null ? 0 : found.size()];
        for (int i = 0; i < found.size(); i++) {
            Places.Town t = found.get(i);
            Wire.Place p = new Wire.Place();
            p.type = 3;
            p.name = t.name;
            p.setPosition(t.lon, t.lat);
            p.name2 = dest.name2 != null && dest.name2.length() > 0 ? dest.name2 : t.name;
            p.title = t.name;
            p.author = dest.author == null ? "" : dest.author;
            p.region = t.name;
            p.category = t.region;
            p.label = t.country;
            p.write(b.out);
            if (from != null) {
                dist[i] = (int) Math.round(Places.distance(from[1], from[0], t.lat, t.lon) / 100.0);
            }
        }
        Wire.writeIntArr(b.out, dist);
        return res(new Reply(101, b), "city search '" + typed + "': " + found.size() + " result(s)");
    }

    // ------------------------------------------------------------------------------------------
    // account, offers, places of interest, positions

    private Object[] accountDetails(Conn c) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        Account a = c.account;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (a != null) {
            rows.add(new String[] {"Login", a.login});
            rows.add(new String[] {"Created", f.format(new Date(a.created))});
            rows.add(new String[] {"Favourites", Integer.toString(a.points.size())});
            rows.add(new String[] {"Contact", a.contact});
        } else {
            rows.add(new String[] {"Login", "(not logged in)"});
        }
        rows.add(new String[] {"Licence", "none granted by this server"});
        rows.add(new String[] {"Server", "navigation server stand-in on 127.0.0.1"});
        Wire.Body b = new Wire.Body();
        b.out.writeInt(1);
        b.out.writeInt(rows.size());
        for (String[] r : rows) {
            Wire.writeStrArr(b.out, r);
        }
        return res(new Reply(54, b), rows.size() + " detail row(s)");
    }

    /**
     * 117: the offers to buy by SMS. None by default; with -Dnavserver.sms.number=N one offer to
     * that number (the client sends the SMS itself; the stand-in never grants anything).
     */
    private Object[] offers() throws IOException {
        String number = System.getProperty("navserver.sms.number", "");
        Wire.Body b = new Wire.Body();
        b.out.writeUTF(""); // no type: the client asks no question before the list
        b.out.writeUTF("");
        if (number.length() == 0) {
            b.out.writeShort(0);
            return res(new Reply(117, b), "no offers");
        }
        b.out.writeShort(1);
        b.out.writeUTF("Licence");
        b.out.writeUTF("");
        b.out.writeShort(1);
        Wire.writeStrArr(b.out, new String[] {number});
        Wire.writeStrArr(b.out, new String[] {"LICENCE 30"});
        Wire.writeStrArr(b.out, new String[] {"friendly.name", "message", "price"});
        Wire.writeStrArr(b.out, new String[] {"30 days", "Licence for 30 days, bought by SMS", "SMS price"});
        return res(new Reply(117, b), "one SMS offer to " + number);
    }

    /**
     * 118 (UpdateRecordCommand): a map POI's position (lon, lat as d/m/s/hundredths), author (its
     * name) and title; 119: the POI's place record with its address and phone number.
     */
    private Object[] completePoi(DataInputStream in) throws IOException {
        int n = in.readInt();
        Wire.Place p = new Wire.Place();
        for (int i = 0; i < n; i++) {
            short v = in.readShort();
            if (i < 8) {
                p.dms[i] = v;
            }
        }
        String author = in.readUTF();
        String title = in.readUTF();
        MapData.Poi poi = MapData.poiAt(p.lat(), p.lon(), author);
        if (poi == null) {
            return res(error(5, "No place of interest " + author + " there"), String.format("no place '%s' (%s) at %.5f,%.5f",
                    author, title, p.lat(), p.lon()));
        }
        Wire.Body b = new Wire.Body();
        poi.details().write(b.out);
        return res(new Reply(119, b), "place '" + poi.name + "' in " + poi.town.name + ", phone " + poi.phone);
    }

    private Object[] positions(DataInputStream in) throws IOException {
        String account = Wire.readStr(in);
        int samples = in.readShort();
        long t0 = in.readLong();
        long gps0 = in.readLong();
        int lon0 = in.readInt();
        int lat0 = in.readInt();
        return res(empty(23), String.format("%d position sample(s) from '%s', first %.5f,%.5f at %tT", samples, account,
                Wire.toDegrees(lat0), Wire.toDegrees(lon0), new Date(t0)));
    }
}
