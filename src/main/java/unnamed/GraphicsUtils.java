/*
 * Static drawing and text helpers for MIDP Graphics: outlined text and polygons, progress bars,
 * word-wrapped lines, clock-style time strings, key labels and a centered message box. The
 * outlined shapes are drawn in two passes, with the outline color first and the inner color
 * painted over it. Each public drawing helper changes the Graphics color and leaves the last one
 * set, so callers must set their own color afterwards. drawMessageBox also replaces the font, and
 * it sizes its box around the lines that wrapText returns for its label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Provides drawing and text formatting utilities. */
public class GraphicsUtils {
    /**
     * Not instantiable; every member is static.
     */
    private GraphicsUtils() {}

    /** Draws a string with one-pixel outline of selected color. */
    public static void drawOutlinedString(
        final Graphics graphics, final int innerColor, final int outlineColor,
        final String string, final int x, final int y, final int anchor) {
        final int leftX = x - 1;
        final int centerX = x;
        final int rightX = x + 1;
        final int topY = y - 1;
        final int middleY = y;
        final int bottomY = y + 1;

        // The outline color is drawn at all eight one-pixel offsets around (x, y) first, so the
        // inner text drawn last covers the center and only a one-pixel ring of outline shows
        // around each glyph.
        graphics.setColor(outlineColor);
        graphics.drawString(string, leftX,   topY,    anchor);
        graphics.drawString(string, centerX, topY,    anchor);
        graphics.drawString(string, rightX,  topY,    anchor);
        graphics.drawString(string, leftX,   middleY, anchor);
        graphics.drawString(string, rightX,  middleY, anchor);
        graphics.drawString(string, leftX,   bottomY, anchor);
        graphics.drawString(string, centerX, bottomY, anchor);
        graphics.drawString(string, rightX,  bottomY, anchor);

        graphics.setColor(innerColor);
        graphics.drawString(string, centerX, middleY, anchor);
    }

    /** Fills a polygon with an outline of selected color and width. */
    public static void fillOutlinedPolygon(
        final Graphics graphics, final int innerColor, final int outlineColor, final int distance,
        final int[] points) {
        // Points are a flat array of x, y pairs; both loops use length / 2, so an odd trailing
        // value is ignored.
        final int[] expandedPoints = new int[points.length];
        // The first pass finds the bounding box of all vertices.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        for (int p = 0; p < points.length / 2; ++p) {
            final int x = points[2 * p + 0];
            final int y = points[2 * p + 1];

            minX = (minX > x) ? x : minX;
            maxX = (maxX < x) ? x : maxX;
            minY = (minY > y) ? y : minY;
            maxY = (maxY < y) ? y : maxY;
        }

        for (int p = 0; p < expandedPoints.length / 2; ++p) {
            int x = points[2 * p + 0];
            int y = points[2 * p + 1];

            // Only vertices on a bounding-box edge move outward by distance, and the others keep
            // their place. For the square (0,0),(10,0),(10,10),(0,10) with distance 2, the
            // enlarged copy is (-2,-2),(12,-2),(12,12),(-2,12). When every x is equal, only the
            // minimum branch runs, so those vertices move left.
            if (x == minX) {
                x -= distance;
            } else if (x == maxX) {
                x += distance;
            }

            if (y == minY) {
                y -= distance;
            } else if (y == maxY) {
                y += distance;
            }

            expandedPoints[2 * p + 0] = x;
            expandedPoints[2 * p + 1] = y;
        }

        // The enlarged shape is filled first and the original is filled over it, leaving a band of
        // outlineColor around it.
        graphics.setColor(outlineColor);
        fillPolygon(graphics, expandedPoints);

        graphics.setColor(innerColor);
        fillPolygon(graphics, points);
    }

    /**
     * Fills a triangle fan from vertex 0, so n vertices give n - 2 triangles and fewer than three
     * vertices draw nothing. The fill matches the polygon only when every fan triangle lies inside
     * it, as with convex shapes.
     */
    private static void fillPolygon(final Graphics g, final int[] points) {
        for (int p = 1; p < points.length / 2 - 1; ++p) {
            g.fillTriangle(
                points[0], points[1],
                points[2 * p + 0], points[2 * p + 1],
                points[2 * p + 2], points[2 * p + 3]
            );
        }
    }

    /** Draws a growing progress bar. */
    public static void drawProgressBar(final Graphics graphics, final int current,
                                       final int max, final int min, final int x, final int y,
                                       final int width, final int height, final int fill,
                                       final int border, final boolean horizontal) {
        final int range = max - min, dv = current - min;

        // A zero or negative range, or a current value outside min to max, draws only the border.
        if (range < 1 || min > current || max < current) {
            // No reason to draw anything when range is invalid.
        } else {
            // The filled extent is proportional to current - min, and the long product cannot
            // overflow int. For min 0, max 200, current 50 and width 100, the bar fills 25 pixels.
            final int drawUntil = (int)((long)dv *
                (horizontal ? width : height) / (long)range);

            graphics.setColor(fill);

            if (horizontal) {
                graphics.fillRect(x, y, drawUntil, height);
            } else {
                // Vertical bars grow upward from the bottom edge, so the fill starts height -
                // drawUntil below y.
                graphics.fillRect(x, y + (height - drawUntil), width, drawUntil);
            }
        }

        // The border is drawn in every case, on top of any fill.
        graphics.setColor(border);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Splits a single line of text into smaller text lines to fit the
     * supplied <code>width</code>.
     * <p>
     * The algorithm breaks lines at the last space when possible and
     * skips leading whitespace of each new line. Also detects
     * control-character line breaks in supplied string.
     *
     * @param text Text to split.
     * @param width Line width to not exceed.
     * @param font Font metrics used to fit text into <code>width</code>.
     * @return Text split into an array of single lines.
     */
    public static String[] wrapText(final String text, final int width, final Font font) {
        // Trimming drops leading and trailing whitespace and line breaks, so whitespace-only input
        // returns an empty array.
        final String trimmed = text.trim();
        String[] sl = new String[0];

        if (null != trimmed && 0 != trimmed.length()) {
            final char[] chars = trimmed.toCharArray();
            final int length = chars.length;
            // a is the index in chars where the current line starts, b is the offset within that
            // line of the character being examined, and space is the offset of the last space seen
            // in this line, or -1 if none.
            int a = 0;
            int b = 0;
            int space = -1;

            // Iterate through all characters.

            while (true) {
                // b starts each line at 1, so a line's first character is never measured or
                // treated as a break. Every line therefore holds at least one character, and the
                // loop advances even when a single character is wider than width.
                ++b;

                if (a + b >= length) {
                    // The rest of the text forms the last line.
                    return length > a ? appendLine(sl, chars, a, length - a) : sl;
                }

                final char c = chars[a + b];

                if (0x20 == c) {
                    space = b;
                }

                boolean wrap = false;
                int skip = 0;

                // A newline ends the line before it, and skip makes a step past it.
                if ('\n' == c) {
                    wrap = true;
                    skip = 1;
                } else if (font.charsWidth(chars, a, b + 1) > width) {
                    // Overexceeding width?
                    if (-1 != space) {
                        // Breaking at the last space ends the line just before that space, which
                        // the whitespace skip then removes; with no space, the line ends before
                        // the character that overflowed. For "ab cd" with room for three
                        // characters, 'c' overflows, so "ab" is emitted and the next line starts
                        // at 'c'.
                        b = space;
                    }

                    wrap = true;
                }

                if (wrap) {
                    sl = appendLine(sl, chars, a, b);
                    // a moves past the emitted characters, and past the newline too when skip is
                    // 1.
                    a += b + skip;
                    b = 0;
                    space = -1;

                    // Spaces, carriage returns and tabs at the start of the next line are dropped.
                    while (a < length) {
                        if (0x20 == chars[a] || '\r' == chars[a] || '\t' == chars[a]) {
                            ++a;
                            continue;
                        }

                        break;
                    }
                }
            }
        }

        return sl;
    }

    /**
     * Returns a new array one longer than lines, with the count characters starting at array[a]
     * appended; the passed array is not modified.
     */
    private static String[] appendLine(final String[] lines, final char[] array,
        final int a, final int count) {
        final int size = lines.length;
        final String[] sl2 = new String[size + 1];

        System.arraycopy(lines, 0, sl2, 0, size);
        sl2[size] = new String(array, a, count);

        return sl2;
    }

    /**
     * Formats a duration as HH:MM:SS with each field zero-padded to two digits. Hours do not wrap
     * at 24, so 3725 gives "01:02:05" and 360000 gives "100:00:00".
     */
    public static final String formatTime(final long seconds) {
        final int hours = (int)(seconds / 3600L);
        final int minutes = (int)(seconds / 60L % 60L);
        final int secs = (int)(seconds % 60L);
        final StringBuffer timeString = new StringBuffer();

        if (hours < 10) {
            timeString.append('0');
        }

        timeString.append(hours);
        timeString.append(':');

        if (minutes < 10) {
            timeString.append('0');
        }

        timeString.append(minutes);
        timeString.append(':');

        if (secs < 10) {
            timeString.append('0');
        }

        timeString.append(secs);

        return timeString.toString();
    }

    /**
     * Codes 0 to 11 give the digits followed by * and #, and codes 30 to 41 give the same symbols
     * in the same order after StringTable entry 192. Codes 16 and 44 give single table entries,
     * and any other code gives an empty string.
     */
    public static final String keyLabel(final int keyCode) {
        switch (keyCode) {
            case 0: return "0";
            case 1: return "1";
            case 2: return "2";
            case 3: return "3";
            case 4: return "4";
            case 5: return "5";
            case 6: return "6";
            case 7: return "7";
            case 8: return "8";
            case 9: return "9";
            case 10: return "*";
            case 11: return "#";
            case 16: return StringTable.getString(191);
            case 30:
                return StringTable.getString(192) + '0';
            case 31:
                return StringTable.getString(192) + '1';
            case 32:
                return StringTable.getString(192) + '2';
            case 33:
                return StringTable.getString(192) + '3';
            case 34:
                return StringTable.getString(192) + '4';
            case 35:
                return StringTable.getString(192) + '5';
            case 36:
                return StringTable.getString(192) + '6';
            case 37:
                return StringTable.getString(192) + '7';
            case 38:
                return StringTable.getString(192) + '8';
            case 39:
                return StringTable.getString(192) + '9';
            case 40:
                return StringTable.getString(192) + '*';
            case 41:
                return StringTable.getString(192) + '#';
            case 44: return StringTable.getString(171);
        }

        return "";
    }

    /** Draws a simple message box on the screen. */
    public static void drawMessageBox(final Graphics graphics, final int labelId,
                                      final int width, final int height) {
        // The whole clip area is cleared to the configured background color before the box is
        // drawn.
        graphics.setColor(AppController.getInstance().getProfileStore(
			).getSettingsHandler().getBackgroundColor());
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
            graphics.getClipWidth(), graphics.getClipHeight());

        // This is a 5-pixel margin on every side, and the text is wrapped to width minus both
        // margins.
        final int border = 5, doubleBorder = border * 2;

		// Font.getFont(0, 0, 8) asks for the MIDP system face in plain style and small size.
		final Font font = FeatureFlags.smallFont ?
			Font.getFont(0, 0, 8) : Font.getDefaultFont();
        graphics.setFont(font);

        final String[] text = wrapText(StringTable.getString(labelId),
            width - doubleBorder, font);

        // Holds the font's line height; the box height is the number of lines times this value,
        // plus both margins.
        final int innerWidth = font.getHeight();

        int dialogHeight = innerWidth * text.length;
        int dialogWidth = 0;

        // The box is as wide as the widest wrapped line.
        for (int a = 0; a < text.length; ++a) {
            final int z = font.stringWidth(text[a]);

            if (z > dialogWidth) {
                dialogWidth = z;
            }
        }

        dialogWidth += doubleBorder;
        dialogHeight += doubleBorder;

        graphics.setColor(0xFFC800);
        // The box is centered within width by height.
        final int x = (width - dialogWidth) / 2;
        final int y = (height - dialogHeight) / 2;
        graphics.fillRect(x, y, dialogWidth, dialogHeight);
        graphics.setColor(0x909090);
        graphics.drawRect(x, y, dialogWidth, dialogHeight);
        graphics.setColor(0);
        // The first line's top sits (dialogHeight - 5) / 2 above the vertical center. For height
        // 200 and two 12-pixel lines, dialogHeight is 34, the box top is at 83 and the text starts
        // at 86.
        int top = height / 2 - (dialogHeight - 5) / 2;
        // Lines are anchored at their horizontal center, so each one is centered in the box.
        final int left = width / 2;

        for (int a = 0; a < text.length; ++a) {
            graphics.drawString(text[a], left, top,
				Graphics.HCENTER | Graphics.TOP);

            top += font.getHeight();
        }
    }
}
