package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The images of the UI, drawn in code on first use and kept per key until release. Keys with no
 * art of their own get a blank (transparent) image of their size, so getImage never returns
 * null.
 */
public final class ImageCache {
    // list scrollbar: thumb end cap and thumb body
    public static final Object ARROW_IMAGE = "arrow";
    public static final Object TRACK_IMAGE = "track";
    // popup menu
    public static final Object ARROW_LEFT = "arrowLeft";
    public static final Object ARROW_RIGHT = "arrowRight";
    public static final Object MENU_BUTTON = "menuButton";
    public static final Object SOUND_BADGE = "soundBadge";
    // soft-key bar; its height sets the bar height
    public static final Object BAR_ICON = "barIcon";
    // IconPainter entries 0..4
    public static final Object ICON_FIRST = "icon1";
    public static final Object ICON_SECOND = "icon2";
    public static final Object ICON_THIRD = "icon3";
    public static final Object ICON_FOURTH = "icon4";
    public static final Object ICON_BACKGROUND = "iconBackground";
    // zoom level badge
    public static final Object LEVEL_ICON_MODE0 = "level0";
    public static final Object LEVEL_ICON_MODE1 = "level1";
    public static final Object LEVEL_ICON_MODE2 = "level2";
    public static final Object LEVEL_ICON_PLAIN = "levelPlain";
    public static final Object VALUE_BACKGROUND = "valueBackground";
    // message box progress strip
    public static final Object tint = "tint";
    // POI without an icon
    public static final Object missingIcon = "missingIcon";
    // status bar rows
    public static final Object ICON_CLOCK = "clock";
    public static final Object ICON_MEMORY = "memory";
    public static final Object ICON_DISTANCE = "distance";
    public static final Object ICON_SPEED = "speed";
    // map position marker
    public static final Object marker = "marker";
    public static final Object markerInverted = "markerInverted";
    /** Drawn by PointerOverlay at its first position. */
    public static final Object overlayCaption = "overlayCaption";
    // map sky and alerts
    public static final Object HORIZON_DAY = "horizonDay";
    public static final Object HORIZON_NIGHT = "horizonNight";
    public static final Object ALERT_CRITICAL = "alertCritical";
    public static final Object ALERT_WARNING = "alertWarning";
    public static final Object ALERT_DEFAULT = "alertDefault";

    private static final int ACCENT = 0xfffbab1f;
    private static final int DARK = 0xff404040;
    private static final int WHITE = 0xffffffff;

    private final boolean virtualMode;
    private final Hashtable images = new Hashtable();

    /**
     * @param virtualMode when set, images are drawn anew at each request and never kept
     */
    public ImageCache(boolean virtualMode) {
        this.virtualMode = virtualMode;
    }

    public Image getImage(Object key) {
        if (virtualMode) {
            return create(key);
        }
        synchronized (images) {
            Image image = (Image) images.get(key);
            if (image == null) {
                image = create(key);
                images.put(key, image);
            }
            return image;
        }
    }

    /**
     * Draws the whole image of key with a Sprite transform (1 = flipped vertically); anchor 0
     * means TOP|LEFT.
     */
    public void drawImage(Graphics g, Object key, int transform, int x, int y, int anchor) {
        Image image = getImage(key);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void release() {
        synchronized (images) {
            images.clear();
        }
    }

    private static Image create(Object key) {
        int[] px;
        if (key == ARROW_IMAGE) {
            // rounded top end of the 8 px wide thumb
            px = new int[8 * 3];
            fill(px, 8, 2, 0, 4, 1, DARK);
            fill(px, 8, 1, 1, 6, 1, DARK);
            fill(px, 8, 0, 2, 8, 1, DARK);
            return image(px, 8, 3);
        }
        if (key == TRACK_IMAGE) {
            px = new int[8];
            fill(px, 8, 0, 0, 8, 1, DARK);
            return image(px, 8, 1);
        }
        if (key == ARROW_LEFT || key == ARROW_RIGHT) {
            // triangle of 8 x 15 pointing outwards
            px = new int[8 * 15];
            for (int row = 0; row < 15; row++) {
                int len = 8 - Math.abs(row - 7);
                fill(px, 8, key == ARROW_LEFT ? 8 - len : 0, row, len, 1, DARK);
            }
            return image(px, 8, 15);
        }
        if (key == MENU_BUTTON) {
            // three bars on a dark square
            px = new int[16 * 16];
            fill(px, 16, 0, 0, 16, 16, DARK);
            for (int i = 0; i < 3; i++) {
                fill(px, 16, 3, 3 + 4 * i, 10, 2, WHITE);
            }
            return image(px, 16, 16);
        }
        if (key == SOUND_BADGE) {
            // red cross in the lower right corner, drawn over the menu button
            px = new int[16 * 16];
            for (int i = 0; i < 6; i++) {
                fill(px, 16, 9 + i, 9 + i, 1, 1, 0xffff0000);
                fill(px, 16, 14 - i, 9 + i, 1, 1, 0xffff0000);
            }
            return image(px, 16, 16);
        }
        if (key == BAR_ICON) {
            // three dots centred in the bar
            px = new int[18 * 18];
            for (int i = 0; i < 3; i++) {
                fill(px, 18, 3 + 5 * i, 8, 2, 2, DARK);
            }
            return image(px, 18, 18);
        }
        if (key == ICON_BACKGROUND) {
            // 40 px tile with cut corners; the info panel leaves 41 px for it
            px = new int[40 * 40];
            fill(px, 40, 1, 0, 38, 40, 0xffe0e0e0);
            fill(px, 40, 0, 1, 40, 38, 0xffe0e0e0);
            return image(px, 40, 40);
        }
        if (key == ICON_FIRST || key == ICON_SECOND || key == ICON_THIRD || key == ICON_FOURTH) {
            return image(new int[40 * 40], 40, 40);
        }
        if (key == LEVEL_ICON_MODE0 || key == LEVEL_ICON_MODE1 || key == LEVEL_ICON_MODE2) {
            px = new int[20 * 20];
            fill(px, 20, 0, 0, 20, 20, key == LEVEL_ICON_MODE0 ? 0xff3070c0
                    : key == LEVEL_ICON_MODE1 ? 0xff30a040 : 0xff606060);
            return image(px, 20, 20);
        }
        if (key == VALUE_BACKGROUND) {
            px = new int[48 * 18];
            fill(px, 48, 0, 0, 48, 18, 0xc0303030);
            return image(px, 48, 18);
        }
        if (key == tint) {
            px = new int[4 * 3];
            fill(px, 4, 0, 0, 4, 3, ACCENT);
            return image(px, 4, 3);
        }
        if (key == marker || key == markerInverted) {
            return markerImage(key == marker ? 0xff0000ff : WHITE);
        }
        if (key == HORIZON_DAY || key == HORIZON_NIGHT) {
            // one column of sky, light at the horizon (bottom)
            int top = key == HORIZON_DAY ? 0x4080d0 : 0x000020;
            int bottom = key == HORIZON_DAY ? 0xd0e8ff : 0x203060;
            px = new int[16];
            for (int y = 0; y < 16; y++) {
                px[y] = 0xff000000 | blend(top, bottom, y, 15);
            }
            return image(px, 1, 16);
        }
        if (key == ALERT_CRITICAL || key == ALERT_WARNING || key == ALERT_DEFAULT) {
            return alertImage(key == ALERT_CRITICAL ? 0xffe00000
                    : key == ALERT_WARNING ? 0xffff8000 : 0xffffd000);
        }
        // POI and status bar icons, and any other key: blank
        return image(new int[12 * 12], 12, 12);
    }

    private static Image markerImage(int color) {
        // circle of radius 9 with a cross of arm 11, as MapOverlay draws it
        int size = 23;
        int c = 11;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int d = (x - c) * (x - c) + (y - c) * (y - c);
                if ((d >= 72 && d <= 90) || (d >= 2 && d <= 6) || x == c || y == c) {
                    px[y * size + x] = color;
                }
            }
        }
        return image(px, size, size);
    }

    private static Image alertImage(int color) {
        // filled disc of radius 7 with a white bar and dot
        int size = 15;
        int c = 7;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if ((x - c) * (x - c) + (y - c) * (y - c) <= 49) {
                    px[y * size + x] = color;
                }
            }
        }
        fill(px, size, 6, 3, 3, 6, WHITE);
        fill(px, size, 6, 10, 3, 2, WHITE);
        return image(px, size, size);
    }

    private static int blend(int from, int to, int step, int steps) {
        int r = ((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * step / steps;
        int g = ((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * step / steps;
        int b = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * step / steps;
        return (r << 16) | (g << 8) | b;
    }

    private static void fill(int[] px, int width, int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                px[row * width + col] = argb;
            }
        }
    }

    private static Image image(int[] px, int w, int h) {
        return Image.createRGBImage(px, w, h, true);
    }
}
