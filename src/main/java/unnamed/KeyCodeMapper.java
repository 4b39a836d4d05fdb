/*
 * Turns raw device key codes into the app's logical key numbers. A caller-supplied table is
 * checked first, then the ASCII codes of the digits, '*' and '#', then the Canvas game action when
 * a canvas is given; anything left yields -1. Digits map to 0–9, '*' to 10 and '#' to 11, and with
 * linearize set these twelve codes are shifted up by 30.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public class KeyCodeMapper {

    private final Hashtable keyMap;

    public KeyCodeMapper(int[][] mappings) {
        this.keyMap = new Hashtable();
        if (mappings != null) {
            for (int i = 0; i < mappings.length; i++) {
                int[] pair = mappings[i];
                // Each pair needs at least two elements; a repeated key code replaces the earlier
                // pair, and a null table leaves the map empty.
                this.keyMap.put(new Integer(pair[0]), new Integer(pair[1]));
            }
        }
    }

    public int mapKey(int keyCode, boolean linearize) {
        return mapKey(keyCode, null, linearize);
    }

    public int mapKey(int keyCode, Canvas canvas, boolean linearize) {
        Integer mapped = (Integer) this.keyMap.get(new Integer(keyCode));
        if (mapped != null) {
            switch (mapped.intValue()) {
                case 0:
                    // Table results 0–11 get the same +30 shift as the built-in digits, so a table
                    // value of 11 becomes 41; other table values are returned unchanged.
                    return linearize ? 30 : 0;
                case 1:
                    return linearize ? 31 : 1;
                case 2:
                    return linearize ? 32 : 2;
                case 3:
                    return linearize ? 33 : 3;
                case 4:
                    return linearize ? 34 : 4;
                case 5:
                    return linearize ? 35 : 5;
                case 6:
                    return linearize ? 36 : 6;
                case 7:
                    return linearize ? 37 : 7;
                case 8:
                    return linearize ? 38 : 8;
                case 9:
                    return linearize ? 39 : 9;
                case 10:
                    return linearize ? 40 : 10;
                case 11:
                    return linearize ? 41 : 11;
                default:
                    return mapped.intValue();
            }
        }
        switch (keyCode) {
            case 35:
                return linearize ? 41 : 11;
            case 42:
                return linearize ? 40 : 10;
            case 48:
                return linearize ? 30 : 0;
            case 49:
                return linearize ? 31 : 1;
            case 50:
                return linearize ? 32 : 2;
            case 51:
                return linearize ? 33 : 3;
            case 52:
                return linearize ? 34 : 4;
            case 53:
                return linearize ? 35 : 5;
            case 54:
                return linearize ? 36 : 6;
            case 55:
                return linearize ? 37 : 7;
            case 56:
                return linearize ? 38 : 8;
            case 57:
                return linearize ? 39 : 9;
            default:
                if (canvas != null) {
                    // Standard game actions map UP to 12, DOWN to 13, LEFT to 14, RIGHT to 15,
                    // FIRE to 16, and GAME_A through GAME_D to 17–20; these are never shifted.
                    switch (canvas.getGameAction(keyCode)) {
                        case 1:
                            return 12;
                        case 2:
                            return 14;
                        case 5:
                            return 15;
                        case 6:
                            return 13;
                        case 8:
                            return 16;
                        case 9:
                            return 17;
                        case 10:
                            return 18;
                        case 11:
                            return 19;
                        case 12:
                            return 20;
                    }
                }
                return -1;
        }
    }

    /**
     * True for the unshifted codes 0–11, that is, the digits plus '*' (10) and '#' (11); the
     * shifted forms 30–41 return false.
     */
    public static boolean isNumericKey(int c) {
        return c == 0 || c == 1 || c == 2 || c == 3 || c == 4 || c == 5 || c == 6 || c == 7 || c == 8 || c == 9 || c == 11 || c == 10;
    }

    public static boolean isSoftKeyCode(int code) {
        return code == 42 || code == 43 || code == 12 || code == 13 || code == 14 || code == 15;
    }
}
