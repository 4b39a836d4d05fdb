package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The border of the service area, read from /res/border.bin: int count, then per closed
 * polyline int n and n pairs of (int longitude, int latitude), 20.20 fixed-point degrees, big
 * endian. The map draws the polylines; containsPoint tells whether a point lies inside them.
 */
public class CountryBorder {
    private static final String RESOURCE = "/res/border.bin";

    private final int[][] longitudes;
    private final int[][] latitudes;
    private final BoundingBox bounds = new BoundingBox();

    public CountryBorder() throws IOException {
        InputStream in = ResourceLoader.openResource(RESOURCE);
        try {
            int count = StreamUtil.readInt(in);
            if(count < 0) {
                throw new IOException(RESOURCE);
            }

            this.longitudes = new int[count][];
            this.latitudes = new int[count][];
            for(int i = 0; i < count; ++i) {
                int n = StreamUtil.readInt(in);
                if(n < 0) {
                    throw new IOException(RESOURCE);
                }

                int[] lon = new int[n];
                int[] lat = new int[n];
                for(int j = 0; j < n; ++j) {
                    lon[j] = StreamUtil.readInt(in);
                    lat[j] = StreamUtil.readInt(in);
                    this.bounds.includeCoords(lon[j], lat[j]);
                }

                this.longitudes[i] = lon;
                this.latitudes[i] = lat;
            }
        } finally {
            StreamUtil.closeInputQuietly(in);
        }
    }

    public int getLineCount() {
        return this.longitudes.length;
    }

    public int getPointCount(int line) {
        return this.longitudes[line].length;
    }

    public void getPoint(int line, int index, GeoCoordinate out) {
        out.longitude = this.longitudes[line][index];
        out.latitude = this.latitudes[line][index];
    }

    /**
     * Even-odd ray casting over all polylines, each taken as closed; a quick bounding box test
     * first.
     */
    public boolean containsPoint(GeoCoordinate point) {
        if(point == null || this.bounds.isEmpty() || !this.bounds.containsPoint(point)) {
            return false;
        }

        long x = point.longitude;
        long y = point.latitude;
        boolean inside = false;
        for(int i = 0; i < this.longitudes.length; ++i) {
            int[] lon = this.longitudes[i];
            int[] lat = this.latitudes[i];
            int n = lon.length;
            for(int j = 0, k = n - 1; j < n; k = j++) {
                long yj = lat[j];
                long yk = lat[k];
                if((yj > y) != (yk > y)) {
                    long xj = lon[j];
                    long xk = lon[k];
                    // x of the edge at height y
                    long crossX = xj + (xk - xj) * (y - yj) / (yk - yj);
                    if(x < crossX) {
                        inside = !inside;
                    }
                }
            }
        }

        return inside;
    }
}
