/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: the small place list shipped with the stand-in (towns with approximate coordinates),
 * searched by typed text, and the geometry helpers the route and map builders use.
 */
package navserver;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Places {
    private Places() {
    }

    static final class Town {
        final int id;
        final String name;
        final String region;
        final String country;
        final double lat;
        final double lon;

        Town(int id, String name, String region, String country, double lat, double lon) {
            this.id = id;
            this.name = name;
            this.region = region;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** name, region, country, latitude, longitude */
    private static final Object[][] DATA = {
        {"Warszawa", "mazowieckie", "Polska", 52.2297, 21.0122},
        {"Kraków", "małopolskie", "Polska", 50.0647, 19.9450},
        {"Łódź", "łódzkie", "Polska", 51.7592, 19.4560},
        {"Wrocław", "dolnośląskie", "Polska", 51.1079, 17.0385},
        {"Poznań", "wielkopolskie", "Polska", 52.4064, 16.9252},
        {"Gdańsk", "pomorskie", "Polska", 54.3520, 18.6466},
        {"Szczecin", "zachodniopomorskie", "Polska", 53.4285, 14.5528},
        {"Bydgoszcz", "kujawsko-pomorskie", "Polska", 53.1235, 18.0084},
        {"Lublin", "lubelskie", "Polska", 51.2465, 22.5684},
        {"Białystok", "podlaskie", "Polska", 53.1325, 23.1688},
        {"Katowice", "śląskie", "Polska", 50.2649, 19.0238},
        {"Gdynia", "pomorskie", "Polska", 54.5189, 18.5305},
        {"Częstochowa", "śląskie", "Polska", 50.8118, 19.1203},
        {"Radom", "mazowieckie", "Polska", 51.4027, 21.1471},
        {"Toruń", "kujawsko-pomorskie", "Polska", 53.0138, 18.5984},
        {"Sosnowiec", "śląskie", "Polska", 50.2863, 19.1041},
        {"Rzeszów", "podkarpackie", "Polska", 50.0412, 21.9991},
        {"Kielce", "świętokrzyskie", "Polska", 50.8661, 20.6286},
        {"Gliwice", "śląskie", "Polska", 50.2945, 18.6714},
        {"Olsztyn", "warmińsko-mazurskie", "Polska", 53.7784, 20.4801},
        {"Zielona Góra", "lubuskie", "Polska", 51.9356, 15.5062},
        {"Opole", "opolskie", "Polska", 50.6751, 17.9213},
        {"Gorzów Wielkopolski", "lubuskie", "Polska", 52.7368, 15.2288},
        {"Płock", "mazowieckie", "Polska", 52.5463, 19.7065},
        {"Elbląg", "warmińsko-mazurskie", "Polska", 54.1522, 19.4088},
        {"Tarnów", "małopolskie", "Polska", 50.0121, 20.9858},
        {"Koszalin", "zachodniopomorskie", "Polska", 54.1943, 16.1722},
        {"Kalisz", "wielkopolskie", "Polska", 51.7611, 18.0910},
        {"Legnica", "dolnośląskie", "Polska", 51.2070, 16.1553},
        {"Słupsk", "pomorskie", "Polska", 54.4641, 17.0285},
        {"Suwałki", "podlaskie", "Polska", 54.1118, 22.9309},
        {"Zakopane", "małopolskie", "Polska", 49.2992, 19.9496},
        {"Sopot", "pomorskie", "Polska", 54.4416, 18.5601},
        {"Piaseczno", "mazowieckie", "Polska", 52.0812, 21.0246},
        {"Pruszków", "mazowieckie", "Polska", 52.1705, 20.8119},
        {"Nowy Sącz", "małopolskie", "Polska", 49.6218, 20.6972},
        {"Siedlce", "mazowieckie", "Polska", 52.1676, 22.2902},
        {"Łomża", "podlaskie", "Polska", 53.1781, 22.0590},
        {"Berlin", "Berlin", "Deutschland", 52.5200, 13.4050},
        {"Praha", "Praha", "Česko", 50.0755, 14.4378},
        {"Wilno", "Vilnius", "Lietuva", 54.6872, 25.2797},
    };

    static final List<Town> TOWNS = new ArrayList<Town>();

    static {
        for (int i = 0; i < DATA.length; i++) {
            Object[] r = DATA[i];
            TOWNS.add(new Town(i + 1, (String) r[0], (String) r[1], (String) r[2],
                    ((Double) r[3]).doubleValue(), ((Double) r[4]).doubleValue()));
        }
    }

    static Town byId(long id) {
        return id >= 1 && id <= TOWNS.size() ? TOWNS.get((int) id - 1) : null;
    }

    /** Lower case without diacritics, so "lodz" finds "Łódź". */
    static String fold(String s) {
        String t = s.toLowerCase(Locale.ROOT).replace('ł', 'l').trim();
        t = Normalizer.normalize(t, Normalizer.Form.NFD);
        return t.replaceAll("\\p{M}+", "");
    }

    /**
     * Towns whose name matches the typed text: exact matches first, then names starting with it,
     * then names containing it. An empty text matches nothing.
     */
    static List<Town> search(String text) {
        List<Town> result = new ArrayList<Town>();
        String q = fold(text == null ? "" : text);
        if (q.length() == 0) {
            return result;
        }
        for (int pass = 0; pass < 3; pass++) {
            for (Town t : TOWNS) {
                String n = fold(t.name);
                boolean hit = pass == 0 ? n.equals(q) : pass == 1 ? n.startsWith(q) && !n.equals(q)
                        : n.contains(q) && !n.startsWith(q);
                if (hit) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    static Town nearest(final double lat, final double lon) {
        Town best = null;
        double bestD = Double.MAX_VALUE;
        for (Town t : TOWNS) {
            double d = distance(lat, lon, t.lat, t.lon);
            if (d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }

    static List<Town> byDistance(final double lat, final double lon) {
        List<Town> l = new ArrayList<Town>(TOWNS);
        Collections.sort(l, new Comparator<Town>() {
            public int compare(Town a, Town b) {
                return Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon));
            }
        });
        return l;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Metres per degree of longitude at a latitude. */
    static double metresPerDegLon(double lat) {
        return 111320.0 * Math.cos(Math.toRadians(lat));
    }

    static final double METRES_PER_DEG_LAT = 110540.0;

    /**
     * A made-up street position inside a town: a fixed offset of up to 3 km derived from the
     * street name, so the same street always lands at the same place.
     */
    static double[] streetPosition(Town t, long streetId) {
        long h = streetId * 2654435761L;
        double dx = ((h & 0xFFFF) / 65535.0 - 0.5) * 6000.0;
        double dy = (((h >> 16) & 0xFFFF) / 65535.0 - 0.5) * 6000.0;
        return new double[] {t.lon + dx / metresPerDegLon(t.lat), t.lat + dy / METRES_PER_DEG_LAT};
    }

    static long streetId(Town t, String street) {
        return t.id * 100000L + (fold(street).hashCode() & 0xFFFF);
    }
}
