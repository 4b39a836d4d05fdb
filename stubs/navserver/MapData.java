/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: writes the "MAP0" chunk stream that the client's RouteParser reads (route replies
 * -127/-125/52 and map replies 10/99), and builds its content: a route made of straight runs
 * between the requested points, with maneuvers at the corners, or a made-up road network for an
 * area, with the points of interest of the known towns near them. Layout (big-endian): int
 * 'MAP0', short 261 (skipped by the reader); chunks of (int tag, int length, body); the end tag
 * 'EOF!' has no length.
 */
package navserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class MapData {
    private MapData() {
    }

    static final int MAP0 = 0x4D415030, LAYR = 0x4C415952, ROAD = 0x524F4144, RNUM = 0x524E554D,
            COO1 = 0x434F4F31, RTSG = 0x52545347, TRIP = 0x54524950, TRVT = 0x54525654, EOF = 0x454F4621;

    static final short VERSION = 261;

    /** Event types as the client reads them (StatusCodes / RouteEventEncoder). */
    static final short EV_STRAIGHT = 0, EV_LEFT = 3, EV_RIGHT = 4, EV_VIA = 23;
    /** Event flags: shown on the turn panel, carries a time to the destination. */
    static final int F_DISPLAYED = 0x01, F_TIMED = 0x08;
    /**
     * Event flags for how far ahead the client speaks an event (StatusCodes.chooseDelay): IMMINENT
     * up to 550 m, FAR from afar (up to 5 km as the next event, 400 m after another), neither only
     * at the corner; LINKED: follows the previous turn closely (LocationCache's "then" band).
     */
    static final int F_LINKED = 0x10, F_IMMINENT = 0x20, F_FAR = 0x40;

    /**
     * Lead flags of an event reached after an approach of the given metres from the previous event
     * or the start: FAR when the approach is longer than IMMINENT's 550 m lead, IMMINENT when it
     * has room for the 100 m prompt, else none; LINKED after a turn within 550 m.
     */
    static int leadFlags(double approach, boolean afterTurn) {
        int f = approach > 550 ? F_FAR : approach >= 130 ? F_IMMINENT : 0;
        return afterTurn && approach <= 550 ? f | F_LINKED : f;
    }

    /** One road: a polyline in fixed-point degrees with a name, a road number and a class 0..5. */
    static final class Road {
        final String name;
        final String number;
        final int roadClass;
        final List<long[]> points = new ArrayList<long[]>();

        Road(String name, String number, int roadClass) {
            this.name = name;
            this.number = number;
            this.roadClass = roadClass;
        }

        Road add(double lon, double lat) {
            points.add(new long[] {Wire.toFixed(lon), Wire.toFixed(lat)});
            return this;
        }
    }

    /** One route event at the end of a route segment (SegmentRef, 21 bytes on the wire). */
    static final class Event {
        final short type;
        final int flags;
        final int secondsToEnd;
        final int rateMmPerS;

        Event(short type, int flags, int secondsToEnd, int rateMmPerS) {
            this.type = type;
            this.flags = flags;
            this.secondsToEnd = secondsToEnd;
            this.rateMmPerS = rateMmPerS;
        }
    }

    /** The TRIP section: the route as segment indices of the road layer, in travel order. */
    static final class Trip {
        int[] lengths;          // metres of each route segment
        List<List<Event>> cells; // events at the end of each segment; the last stands for the destination
        int totalSeconds;
    }

    static final class Label {
        final String name;
        final double lat, lon;

        Label(String name, double lat, double lon) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    // ------------------------------------------------------------------------------------------
    // stream writer

    private static void chunk(DataOutputStream out, int tag, byte[] body) throws IOException {
        out.writeInt(tag);
        out.writeInt(body.length);
        out.write(body);
    }

    /**
     * Writes a whole stream: header, MAP0, a road layer, an optional label layer, an optional POI
     * layer, an optional TRIP + TRVT section, and the end tag.
     */
    static byte[] write(String name, double[] origin, List<Road> roads, List<Label> labels, List<Poi> pois, Trip trip)
            throws IOException {
        ByteArrayOutputStream restBytes = new ByteArrayOutputStream();
        DataOutputStream rest = new DataOutputStream(restBytes);
        int layers = 0;

        // road layer: LAYR{type 0}, then ROAD, RNUM, COO1, RTSG as chunks of their own
        if (roads.size() > 0xFFFF / 5) {
            throw new IOException("too many roads");
        }
        Wire.Body layr = new Wire.Body();
        layr.out.writeShort(0);
        chunk(rest, LAYR, layr.toArray());
        layers++;

        Map<String, Integer> names = new LinkedHashMap<String, Integer>();
        Map<String, Integer> numbers = new LinkedHashMap<String, Integer>();
        names.put("", 0);
        numbers.put("", 0);
        for (Road r : roads) {
            if (!names.containsKey(r.name)) {
                names.put(r.name, names.size());
            }
            if (!numbers.containsKey(r.number)) {
                numbers.put(r.number, numbers.size());
            }
        }
        Wire.Body b = new Wire.Body();
        b.out.writeShort(names.size());
        for (String s : names.keySet()) {
            b.out.writeUTF(s);
        }
        chunk(rest, ROAD, b.toArray());
        b = new Wire.Body();
        b.out.writeShort(numbers.size());
        for (String s : numbers.keySet()) {
            b.out.writeUTF(s);
        }
        chunk(rest, RNUM, b.toArray());

        // coordinates: every point written in full (int lon, int lat), which the reader accepts
        long minLon = Long.MAX_VALUE, maxLon = Long.MIN_VALUE, minLat = Long.MAX_VALUE, maxLat = Long.MIN_VALUE;
        Wire.Body pts = new Wire.Body();
        short[] rtsg = new short[roads.size() * 5];
        for (int i = 0; i < roads.size(); i++) {
            Road r = roads.get(i);
            int offset = pts.bytes.size();
            int count = r.points.size();
            if (count > 4095 || offset > 0xFFFFF) {
                throw new IOException("road too long for the segment table");
            }
            for (long[] p : r.points) {
                pts.out.writeInt((int) p[0]);
                pts.out.writeInt((int) p[1]);
                minLon = Math.min(minLon, p[0]);
                maxLon = Math.max(maxLon, p[0]);
                minLat = Math.min(minLat, p[1]);
                maxLat = Math.max(maxLat, p[1]);
            }
            // w0: two-way (0), layer 0, road class in bits 11-15
            rtsg[i * 5] = (short) ((r.roadClass & 0x1F) << 11);
            rtsg[i * 5 + 1] = (short) names.get(r.name).intValue();
            rtsg[i * 5 + 2] = (short) (((count & 0xFFF) << 4) | ((offset >> 16) & 0xF));
            rtsg[i * 5 + 3] = (short) (offset & 0xFFFF);
            rtsg[i * 5 + 4] = (short) numbers.get(r.number).intValue();
        }
        b = new Wire.Body();
        Wire.writeIntArr(b.out, new int[] {(int) minLon, (int) maxLon, (int) minLat, (int) maxLat});
        Wire.writeBytes(b.out, pts.toArray());
        chunk(rest, COO1, b.toArray());
        b = new Wire.Body();
        Wire.writeShortArr(b.out, rtsg);
        chunk(rest, RTSG, b.toArray());

        // labelled points (town names)
        if (labels != null && labels.size() > 0) {
            b = new Wire.Body();
            b.out.writeShort(1);
            b.out.writeInt(labels.size());
            String[] l = new String[labels.size()];
            for (int i = 0; i < labels.size(); i++) {
                Label t = labels.get(i);
                b.out.writeLong(Wire.toFixed(t.lon));
                b.out.writeLong(Wire.toFixed(t.lat));
                l[i] = t.name;
            }
            Wire.writeStrArr(b.out, l);
            chunk(rest, LAYR, b.toArray());
            layers++;
        }

        // points of interest: place records of version 3 (RouteParser.readSeries)
        if (pois != null && pois.size() > 0) {
            b = new Wire.Body();
            b.out.writeShort(2);
            b.out.writeShort(3);
            b.out.writeInt(pois.size());
            for (Poi p : pois) {
                p.onMap().write(b.out);
            }
            chunk(rest, LAYR, b.toArray());
            layers++;
        }

        if (trip != null) {
            chunk(rest, TRIP, tripBody(trip, roads.size()));
            b = new Wire.Body();
            b.out.writeInt(trip.totalSeconds);
            chunk(rest, TRVT, b.toArray());
        }
        rest.writeInt(EOF);
        byte[] tail = restBytes.toByteArray();

        // MAP0 chunk; its last field is the byte length of the whole stream
        Wire.Body head = new Wire.Body();
        head.out.writeShort(VERSION);
        head.out.writeByte(layers);
        head.out.writeUTF(name);
        head.out.writeBoolean(false); // done
        head.out.writeBoolean(origin != null); // active: a neighbourhood map with its centre
        if (origin != null) {
            head.out.writeLong(Wire.toFixed(origin[0]));
            head.out.writeLong(Wire.toFixed(origin[1]));
        }
        head.out.writeBoolean(false); // paused
        head.out.writeLong(Long.MAX_VALUE); // deadline: never
        int headLen = head.bytes.size() + 4;
        int total = 6 + 8 + headLen + tail.length;
        head.out.writeInt(total);

        ByteArrayOutputStream all = new ByteArrayOutputStream(total);
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(MAP0);
        out.writeShort(VERSION);
        chunk(out, MAP0, head.toArray());
        out.write(tail);
        return all.toByteArray();
    }

    private static byte[] tripBody(Trip trip, int segments) throws IOException {
        int n = segments;
        Wire.Body b = new Wire.Body();
        short[] codes = new short[n];
        byte[] mask = new byte[(n + 7) / 8];
        for (int k = 0; k < n; k++) {
            codes[k] = (short) k;
            mask[k >> 3] |= (byte) (1 << (k & 7)); // every polyline is written in travel order
        }
        Wire.writeShortArr(b.out, codes);
        Wire.writeBytes(b.out, mask);
        b.out.writeShort(n);
        for (int k = 0; k < n; k++) {
            if (k == n - 1) {
                b.out.writeShort(-1); // no event list: the destination
                continue;
            }
            List<Event> cell = trip.cells.get(k);
            b.out.writeShort(cell.size());
            for (Event e : cell) {
                b.out.writeShort(e.type);
                b.out.writeByte(e.flags);
                b.out.writeShort(0); // sub
                b.out.writeInt(0); // position along the polyline (not flagged as positioned)
                b.out.writeInt(0); // announce distance
                b.out.writeInt(e.secondsToEnd);
                b.out.writeInt(e.rateMmPerS);
            }
        }
        // metres from the entry of segment k to the end of the next segment with a displayed
        // event (or to the destination)
        for (int k = 0; k < n; k++) {
            int d = 0;
            for (int j = k; j < n; j++) {
                d += trip.lengths[j];
                if (j == n - 1 || hasDisplayed(trip.cells.get(j))) {
                    break;
                }
            }
            b.out.writeInt(d);
        }
        // the same towards the next announced event (cameras, dangers): there are none, so the
        // destination
        for (int k = 0; k < n; k++) {
            int d = 0;
            for (int j = k; j < n; j++) {
                d += trip.lengths[j];
            }
            b.out.writeInt(d);
        }
        return b.toArray();
    }

    private static boolean hasDisplayed(List<Event> cell) {
        for (Event e : cell) {
            if ((e.flags & F_DISPLAYED) != 0) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // routes

    static final class RouteResult {
        byte[] stream;
        double metres;
        int seconds;
        int segments;
        int maneuvers;
    }

    /** Speed (km/h) and road class per trip type: 0 fastest, 1 shortest, 2 economical, 3 no motorways. */
    static int speedFor(int tripType) {
        switch (tripType) {
            case 1: return 70;
            case 2: return 70;
            case 3: return 60;
            default: return 90;
        }
    }

    /**
     * A route through the given points (lon, lat in degrees). Each leg is an L: along the
     * parallel first, then along the meridian (trip type 3 the other way round; trip type 1, the
     * shortest, goes straight, and so does a leg whose L would have an arm under 20 m). A turn
     * event sits at each corner and a via-point event at each intermediate point.
     */
    static RouteResult route(List<double[]> wp, List<String> wpNames, int tripType, Set<Integer> poiEntries) throws IOException {
        class Run {
            double lon0, lat0, lon1, lat1;
            int leg;
            double metres;
        }
        List<Run> runs = new ArrayList<Run>();
        for (int i = 0; i + 1 < wp.size(); i++) {
            double[] a = wp.get(i), c = wp.get(i + 1);
            List<double[]> corners = new ArrayList<double[]>();
            corners.add(a);
            double[] k = tripType == 3 ? new double[] {a[0], c[1]} : tripType != 1 ? new double[] {c[0], a[1]} : null;
            // no corner where an arm would be under 20 m: a point nearly in line lies on the road
            // (a server matches it there), not at the end of a sideways jog with two turns
            if (k != null && Places.distance(a[1], a[0], k[1], k[0]) >= 20 && Places.distance(k[1], k[0], c[1], c[0]) >= 20) {
                corners.add(k);
            }
            corners.add(c);
            for (int j = 0; j + 1 < corners.size(); j++) {
                double[] p = corners.get(j), q = corners.get(j + 1);
                double m = Places.distance(p[1], p[0], q[1], q[0]);
                if (m < 1.0) {
                    continue; // no run where the points coincide
                }
                Run r = new Run();
                r.lon0 = p[0];
                r.lat0 = p[1];
                r.lon1 = q[0];
                r.lat1 = q[1];
                r.leg = i;
                r.metres = m;
                runs.add(r);
            }
        }
        if (runs.isEmpty()) {
            // start and destination coincide: a 10 m stub so there is something to follow
            double[] a = wp.get(0);
            Run r = new Run();
            r.lon0 = a[0];
            r.lat0 = a[1];
            r.lon1 = a[0] + 10.0 / Places.metresPerDegLon(a[1]);
            r.lat1 = a[1];
            r.leg = Math.max(0, wp.size() - 2);
            r.metres = 10.0;
            runs.add(r);
        }

        int kmh = speedFor(tripType);
        double mps = kmh / 3.6;
        int rate = (int) Math.round(mps * 1000);
        int roadClass = tripType == 1 || tripType == 3 ? 2 : 3;

        List<Road> roads = new ArrayList<Road>();
        Trip trip = new Trip();
        trip.lengths = new int[runs.size()];
        trip.cells = new ArrayList<List<Event>>();
        double total = 0;
        for (Run r : runs) {
            total += r.metres;
        }
        RouteResult res = new RouteResult();
        double done = 0;
        int lastTurn = -2; // run whose end holds the latest turn
        for (int k = 0; k < runs.size(); k++) {
            Run r = runs.get(k);
            String to = wpNames.get(Math.min(r.leg + 1, wpNames.size() - 1));
            Road road = new Road(roadName(r.lon0, r.lat0, r.lon1, r.lat1, to), "", roadClass);
            // a point every 500 m, so the polyline has vertices to match against
            int steps = Math.max(1, (int) Math.ceil(r.metres / 500.0));
            for (int s = 0; s <= steps; s++) {
                double f = (double) s / steps;
                road.add(r.lon0 + (r.lon1 - r.lon0) * f, r.lat0 + (r.lat1 - r.lat0) * f);
            }
            roads.add(road);
            trip.lengths[k] = (int) Math.round(r.metres);
            done += r.metres;
            int secondsLeft = (int) Math.round((total - done) / mps);
            List<Event> cell = new ArrayList<Event>();
            if (k + 1 < runs.size()) {
                Run nx = runs.get(k + 1);
                boolean afterTurn = lastTurn == k - 1;
                // one via-point event per waypoint passed between these two runs
                for (int v = r.leg; v < nx.leg; v++) {
                    cell.add(new Event(EV_VIA, F_DISPLAYED | F_TIMED | leadFlags(r.metres, afterTurn), secondsLeft, rate));
                }
                short turn = turn(r.lon0, r.lat0, r.lon1, r.lat1, nx.lon0, nx.lat0, nx.lon1, nx.lat1);
                if (turn >= 0) {
                    cell.add(new Event(turn, F_DISPLAYED | F_TIMED | leadFlags(r.metres, afterTurn), secondsLeft, rate));
                    res.maneuvers++;
                    lastTurn = k;
                }
            }
            trip.cells.add(cell);
        }
        trip.totalSeconds = (int) Math.round(total / mps);
        String name = wpNames.get(wpNames.size() - 1);
        res.stream = write(name.length() > 0 ? name : "ROUTE", null, roads, null, poisAlong(roads, poiEntries), trip);
        res.metres = total;
        res.seconds = trip.totalSeconds;
        res.segments = runs.size();
        return res;
    }

    /** The turn from one run into the next: left, right, or -1 when it goes on straight. */
    private static short turn(double ax0, double ay0, double ax1, double ay1, double bx0, double by0, double bx1, double by1) {
        double k = Places.metresPerDegLon(ay1) / Places.METRES_PER_DEG_LAT;
        double dx1 = (ax1 - ax0) * k, dy1 = ay1 - ay0, dx2 = (bx1 - bx0) * k, dy2 = by1 - by0;
        double angle = Math.toDegrees(Math.atan2(dx1 * dy2 - dy1 * dx2, dx1 * dx2 + dy1 * dy2));
        if (Math.abs(angle) < 20) {
            return -1;
        }
        return angle > 0 ? EV_LEFT : EV_RIGHT;
    }

    private static String roadName(double lon0, double lat0, double lon1, double lat1, String to) {
        String dir;
        double k = Places.metresPerDegLon(lat0) / Places.METRES_PER_DEG_LAT;
        double dx = (lon1 - lon0) * k, dy = lat1 - lat0;
        if (Math.abs(dx) > 3 * Math.abs(dy)) {
            dir = dx > 0 ? "E" : "W";
        } else if (Math.abs(dy) > 3 * Math.abs(dx)) {
            dir = dy > 0 ? "N" : "S";
        } else {
            dir = (dy > 0 ? "N" : "S") + (dx > 0 ? "E" : "W");
        }
        return "Trasa " + dir + (to.length() > 0 ? " - " + to : "");
    }

    // ------------------------------------------------------------------------------------------
    // area maps

    /**
     * A made-up road network for an area: a street grid around the centre (when grid is set),
     * roads joining each town of the list to its nearest towns, the town names, and the points of
     * interest inside it of the given group entries (none when null).
     */
    static byte[] area(String name, double lat, double lon, double halfW, double halfH, boolean grid,
                       boolean active, int neighbours, Set<Integer> poiEntries) throws IOException {
        List<Road> roads = new ArrayList<Road>();
        double mLon = Places.metresPerDegLon(lat), mLat = Places.METRES_PER_DEG_LAT;
        double minLon = lon - halfW / mLon, maxLon = lon + halfW / mLon;
        double minLat = lat - halfH / mLat, maxLat = lat + halfH / mLat;
        if (grid) {
            double span = Math.max(halfW, halfH) * 2;
            double step = Math.max(250.0, Math.ceil(span / 20 / 250.0) * 250.0);
            int nx = (int) Math.floor(halfW / step), ny = (int) Math.floor(halfH / step);
            for (int i = -nx; i <= nx; i++) {
                double x = lon + i * step / mLon;
                boolean main = i % 4 == 0;
                Road r = new Road((main ? "Aleja Południkowa " : "ul. Południkowa ") + (i + nx + 1), "", main ? 2 : 0);
                for (int j = -ny; j <= ny; j++) {
                    r.add(x, lat + j * step / mLat);
                }
                roads.add(r);
            }
            for (int j = -ny; j <= ny; j++) {
                double y = lat + j * step / mLat;
                boolean main = j % 4 == 0;
                Road r = new Road((main ? "Aleja Równoleżnikowa " : "ul. Równoleżnikowa ") + (j + ny + 1), "", main ? 2 : 0);
                for (int i = -nx; i <= nx; i++) {
                    r.add(lon + i * step / mLon, y);
                }
                roads.add(r);
            }
        }
        // intercity roads touching the area (with a margin of half its size)
        double mLo0 = minLon - (maxLon - minLon) / 2, mLo1 = maxLon + (maxLon - minLon) / 2;
        double mLa0 = minLat - (maxLat - minLat) / 2, mLa1 = maxLat + (maxLat - minLat) / 2;
        Set<String> seen = new HashSet<String>();
        List<Label> labels = new ArrayList<Label>();
        for (Places.Town t : Places.TOWNS) {
            boolean inside = t.lon >= mLo0 && t.lon <= mLo1 && t.lat >= mLa0 && t.lat <= mLa1;
            if (!inside) {
                continue;
            }
            if (t.lon >= minLon && t.lon <= maxLon && t.lat >= minLat && t.lat <= maxLat) {
                labels.add(new Label(t.name, t.lat, t.lon));
            }
            List<Places.Town> near = Places.byDistance(t.lat, t.lon);
            for (int n = 1; n <= neighbours && n < near.size(); n++) {
                Places.Town u = near.get(n);
                String key = Math.min(t.id, u.id) + "-" + Math.max(t.id, u.id);
                if (!seen.add(key)) {
                    continue;
                }
                Road r = new Road(t.name + " - " + u.name, "DK" + (Math.min(t.id, u.id) * 7 % 90 + 1), 3);
                int steps = Math.max(1, (int) Math.ceil(Places.distance(t.lat, t.lon, u.lat, u.lon) / 5000.0));
                for (int s = 0; s <= steps; s++) {
                    double f = (double) s / steps;
                    r.add(t.lon + (u.lon - t.lon) * f, t.lat + (u.lat - t.lat) * f);
                }
                roads.add(r);
            }
        }
        if (roads.isEmpty()) {
            // nothing known there: one short street through the centre
            roads.add(new Road("ul. Środkowa", "", 1).add(minLon, lat).add(maxLon, lat));
        }
        List<Poi> pois = new ArrayList<Poi>();
        for (Poi p : pois(poiEntries)) {
            if (p.lon >= minLon && p.lon <= maxLon && p.lat >= minLat && p.lat <= maxLat) {
                pois.add(p);
            }
        }
        return write(name, active ? new double[] {lon, lat} : null, roads, labels, pois, null);
    }

    // ------------------------------------------------------------------------------------------
    // points of interest

    /**
     * A point of interest of a known town. On a map it is a place record (ProfileData) whose
     * name2 is its group and title its entry in the group catalogue (Protocol.groups: the town's
     * country and the town, entry id = town id), and whose author is its own name; request 118
     * completes it with its address and phone number.
     */
    static final class Poi {
        final Places.Town town;
        final String name, kind, street, house, phone;
        final double lat, lon;

        Poi(Places.Town town, int k) {
            Object[] d = POI_KINDS[k];
            this.town = town;
            this.kind = (String) d[0];
            this.name = kind + " " + town.name;
            this.street = (String) d[1];
            this.house = Integer.toString(town.id * 3 % 40 + k + 1);
            this.phone = String.format("%03d%06d", 100 + town.id, (k + 1) * 100000 + town.id * 37);
            this.lat = town.lat + ((Integer) d[3]).intValue() / Places.METRES_PER_DEG_LAT;
            this.lon = town.lon + ((Integer) d[2]).intValue() / Places.metresPerDegLon(town.lat);
        }

        Wire.Place onMap() {
            Wire.Place p = new Wire.Place();
            p.type = 3;
            p.name = name;
            p.setPosition(lon, lat);
            p.name2 = town.country;
            p.title = town.name;
            p.author = name;
            return p;
        }

        /** The record as CityDialogs.formatAddress shows it: name, city, address, city (47), street (536), category, phone. */
        Wire.Place details() {
            Wire.Place p = onMap();
            p.name2 = town.name;
            p.title = street + " " + house;
            p.region = town.name;
            p.genre = street;
            p.category = kind;
            p.tag = phone;
            return p;
        }
    }

    /** What each known town has: kind, street, and its offset from the centre (metres east, north). */
    private static final Object[][] POI_KINDS = {
        {"Hotel", "ul. Hotelowa", 250, 150},
        {"Pharmacy", "ul. Apteczna", -200, 250},
        {"Petrol station", "ul. Stacyjna", 150, -300},
    };

    /** The icon of a group's points of interest (PNG, as the client's Image.createImage reads it): a disc in the group's colour. */
    static byte[] icon(int group) throws IOException {
        int[] colours = {0x1E64C8, 0xC83232, 0x28A03C, 0xE69600, 0x8040C0};
        BufferedImage img = new BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colours[group % colours.length]));
        g.fillOval(0, 0, 12, 12);
        g.setColor(Color.WHITE);
        g.fillOval(4, 4, 4, 4);
        g.setColor(Color.DARK_GRAY);
        g.drawOval(0, 0, 12, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The points of interest of the towns whose group entries (town ids) are given. */
    static List<Poi> pois(Set<Integer> entries) {
        List<Poi> l = new ArrayList<Poi>();
        for (Places.Town t : Places.TOWNS) {
            if (entries != null && entries.contains(t.id)) {
                for (int k = 0; k < POI_KINDS.length; k++) {
                    l.add(new Poi(t, k));
                }
            }
        }
        return l;
    }

    /** The points of interest within 1 km of a road point (roads have a point every 500 m or less). */
    private static List<Poi> poisAlong(List<Road> roads, Set<Integer> entries) {
        List<Poi> l = new ArrayList<Poi>();
        for (Poi p : pois(entries)) {
            search:
            for (Road r : roads) {
                for (long[] q : r.points) {
                    if (Places.distance(p.lat, p.lon, Wire.toDegrees(q[1]), Wire.toDegrees(q[0])) <= 1000) {
                        l.add(p);
                        break search;
                    }
                }
            }
        }
        return l;
    }

    /** The point of interest of that name nearest to the position, if one lies within 50 m. */
    static Poi poiAt(double lat, double lon, String name) {
        Poi best = null;
        double bestD = 50;
        for (Places.Town t : Places.TOWNS) {
            for (int k = 0; k < POI_KINDS.length; k++) {
                Poi p = new Poi(t, k);
                double d = Places.distance(lat, lon, p.lat, p.lon);
                if (p.name.equals(name) && d <= bestD) {
                    best = p;
                    bestD = d;
                }
            }
        }
        return best;
    }
}
