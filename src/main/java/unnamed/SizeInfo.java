package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Span of a neighbourhood map in metres. It is sent with the route-map request and later picks
 * the size bucket the loaded map is kept in.
 */
public class SizeInfo {
    private final int height;
    private final int width;

    public SizeInfo(int height, int width) {
        this.height = height;
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(width);
        out.writeInt(height);
    }
}
