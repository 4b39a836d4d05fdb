/*
 * Scales each channel of a 0xRRGGBB colour by (100 + percent) / 100, clamps it to 0..255 and
 * repacks it, dropping any bits above 24.
 */
package unnamed;

public final class ColorUtils {
    public static int adjustBrightness(final int base, final int percent) {
        int red = base >> 16 & 0x000000ff;
        int green = base >> 8 & 0x000000ff;
        int blue = base >> 0 & 0x000000ff;
        final int k = 100 + percent;
        red = Math.max(0, Math.min(red * k / 100, 255));
        green = Math.max(0, Math.min(green * k / 100, 255));
        blue = Math.max(0, Math.min(blue * k / 100, 255));
        return red << 16 | green << 8 | blue << 0;
    }
}
