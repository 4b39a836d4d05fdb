/*
 * Builds a single-colour image whose alpha changes row by row, and tiles images across a span.
 * createGradient must run before drawGradient, since the image starts null. Also provides an
 * integer square root.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GradientPainter {
    private Image image;

    public void createGradient(int width, int height, int color, boolean linear, boolean inverse) {
        // The cached image is reused whenever its size matches, whatever colour, shape or
        // direction is requested.
        if (this.image == null || this.image.getWidth() != width || this.image.getHeight() != height) {
            int[] argb = new int[width * height];
            int clr = color & 0xFFFFFF;
            // This is derived from height, not width. With height 1, mul is held at 1 so the
            // single row gets alpha 0.
            int cols1 = height - 1;
            int rows1 = height - 1;
            int rows2 = linear ? 1 : rows1;
            int mul = Math.max(1, cols1 * rows2);
            for (int row = 0; row < height; ++row) {
                // Alpha grows linearly or with the square of the row. With height 5, row 2 gets
                // 2*255/4 = 127 when linear and 4*255/16 = 63 otherwise, and row 4 gets 255 in
                // both cases.
                int alpha = row * (linear ? 1 : row) * 255 / mul;
                if (inverse) {
                    alpha = 255 - alpha;
                }
                int head = alpha << 24 | clr;
                int offsetStart = row * width;
                for (int col = 0; col < width; ++col) {
                    argb[offsetStart + col] = head;
                }
            }
            this.image = Image.createRGBImage((int[])argb, (int)width, (int)height, (boolean)true);
        }
    }

    public void drawGradient(Graphics g, int x, int y, int width) {
        GradientPainter.tileHorizontal(g, x, y, width, this.image);
    }

    public static void tileHorizontal(Graphics g, int x, int y, int width, Image source) {
        int w = source.getWidth();
        // For example, width 25 over a 10-pixel image draws whole copies at x and x+10, then the
        // leftmost 5 columns at x+20.
        int whole = width / w;
        for (int i = 0; i < whole; ++i) {
            int dx = x + i * w;
            g.drawImage(source, dx, y, 0);
        }
        int remainder = width % w;
        if (remainder != 0) {
            int dx = x + whole * w;
            g.drawRegion(source, 0, 0, remainder, source.getHeight(), 0, dx, y, 0);
        }
    }

    /**
     * Works like tileHorizontal along y, cropping the last copy to its top rows.
     */
    public static void tileVertical(Graphics g, int x, int y, int height, Image source) {
        int h = source.getHeight();
        int whole = height / h;
        for (int i = 0; i < whole; ++i) {
            int dy = y + i * h;
            g.drawImage(source, x, dy, 0);
        }
        int remainder = height % h;
        if (remainder != 0) {
            int dy = y + whole * h;
            g.drawRegion(source, 0, 0, source.getWidth(), remainder, 0, x, dy, 0);
        }
    }

    /**
     * Floor square root by binary digit-by-digit extraction. For n = 10 the search starts at bit 4
     * and ends with root 3; for n = 0 it returns 0.
     */
    public static int isqrt(int n) {
        if (n < 0) {
            throw new ArithmeticException();
        }
        int rest = n;
        int root = 0;
        int bit;
        // start with the highest power of four not above n
        for (bit = 1073741824; bit > rest; bit >>= 2) {
        }
        for (; bit != 0; bit >>= 2) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root += bit << 1;
            }
            root >>= 1;
        }
        return root;
    }
}
