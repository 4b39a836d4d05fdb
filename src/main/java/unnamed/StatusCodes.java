/*
 * Static helpers that map a SegmentRef's state, integer readings and small counts to byte codes.
 * They also choose a delay from the last result and build a special ColorRgb. None of them keeps
 * state.
 */
package unnamed;

public class StatusCodes {
    private StatusCodes() {
    }

    public static boolean isOutOfRange(int value, int[] thresholds, int baseline) {
        // Only thresholds[1] is used. With baseline 100 and thresholds[1] 50, 151 is out of range
        // and 150 is not.
        return value > baseline + thresholds[1];
    }

    public static int chooseDelay(SegmentRef lastResult, boolean error) {
        // A missing, outdated or type -2 result gives 400, or 5050 when error is set. An imminent
        // result gives 550, and anything else gives 0.
        if (lastResult == null || lastResult.isOutdated() || lastResult.getType() == -2) {
            return error ? 5050 : 400;
        }
        if (lastResult.isImminent()) {
            return 550;
        }
        return 0;
    }

    public static final byte[] encodeState(SegmentRef ref) {
        byte[] code = new byte[2];
        if (ref == null) {
            code[0] = 21;
            code[1] = 120;
            return code;
        }
        // Default for every type: second byte 120, and first byte -1 unless the case sets it.
        code[0] = -1;
        code[1] = 120;
        switch (ref.getType()) {
            case -2: {
                code[0] = SoundPlayer.toPriority(ref.getTurn());
                code[1] = 23;
                break;
            }
            case 0: {
                code[0] = 7;
                break;
            }
            case 1: {
                code[0] = 1;
                break;
            }
            case 2: {
                code[0] = 4;
                break;
            }
            case 3: {
                code[0] = 0;
                break;
            }
            case 4: {
                code[0] = 3;
                break;
            }
            case 5: {
                code[0] = 2;
                break;
            }
            case 6: {
                code[0] = 5;
                break;
            }
            case 7: {
                code[0] = 6;
                break;
            }
            case 8: {
                // Exit 255 gets its own pair. Other exits go through mapCodeA, so an exit outside
                // 1 to 7 yields 0.
                if (ref.getExitNumber() == 255) {
                    code[0] = 21;
                    code[1] = 6;
                    break;
                }
                code[0] = SoundPlayer.toPriority(ref.getEntryTurn());
                code[1] = StatusCodes.mapCodeA(ref.getExitNumber());
                break;
            }
            case 25: {
                code[0] = 32;
                break;
            }
            case 24: {
                code[0] = 33;
                break;
            }
            case 23: {
                // Count 0 keeps the defaults. Above 7 only the first byte changes, so the second
                // stays 120.
                if (ref.getCount() == 0) break;
                code[0] = 31;
                if (ref.getCount() > 7) break;
                code[1] = StatusCodes.mapCodeB(ref.getCount());
                break;
            }
            case 20: 
            case 21: 
            case 22: {
                code[0] = ref.getAngle() < 90 ? (byte)34 : 30;
                break;
            }
            default: {
                // Types not listed return {-1, -1}.
                code[1] = -1;
            }
        }
        return code;
    }

    public static final byte classifyReading(int value, int[] thresholds) {
        long base = thresholds[0];
        long offset = thresholds[1];
        // only the first check uses the base; the ranges are relative to the offset
        if (value < base + 40L) {
            return 120;
        }
        // The first band includes its lower bound, later bands exclude theirs, and the gaps return
        // -1. With offset 0, 60 gives 24, 77 gives -1 and 100 gives 8.
        if (value >= 50L + offset && value <= 75L + offset) {
            return 24;
        }
        if (value > 80L + offset && value <= 120L + offset) {
            return 8;
        }
        if (value > 170L + offset && value <= 220L + offset) {
            return 9;
        }
        if (value > 270L + offset && value <= 320L + offset) {
            return 25;
        }
        if (value > 450L + offset && value <= 550L + offset) {
            return 10;
        }
        if (value > 950L + offset && value <= 1050L + offset) {
            return 11;
        }
        if (value > 1950L + offset && value <= 2050L + offset) {
            return 27;
        }
        if (value > 2950L + offset && value <= 3050L + offset) {
            return 28;
        }
        if (value > 4950L + offset && value <= 5050L + offset) {
            return 29;
        }
        return -1;
    }

    public static final byte classifyValue(long value) {
        // Returns the same codes as the first five results of classifyReading, using fixed
        // cut-offs: 129 gives 24, 130 gives 8, 400 gives 25 and 401 gives -1.
        if (value < 75L) {
            return 120;
        }
        if (value < 130L) {
            return 24;
        }
        if (value < 200L) {
            return 8;
        }
        if (value < 300L) {
            return 9;
        }
        if (value <= 400L) {
            return 25;
        }
        return -1;
    }

    public static int[] splitPair(long packed) {
        int high = (int)FormatUtil.scaleByRate(2, packed);
        int low = (int)FormatUtil.scaleByRate(4, packed);
        return new int[]{high, low};
    }

    public static final byte mapCodeA(int value) {
        // Inputs 1 to 7 map to 12 to 18, so 3 gives 14. Anything else gives 0.
        switch (value) {
            case 1: {
                return 12;
            }
            case 2: {
                return 13;
            }
            case 3: {
                return 14;
            }
            case 4: {
                return 15;
            }
            case 5: {
                return 16;
            }
            case 6: {
                return 17;
            }
            case 7: {
                return 18;
            }
        }
        return 0;
    }

    public static final byte mapCodeB(int value) {
        // Inputs 1 to 7 map to 36 to 42, so 7 gives 42. Anything else gives 0.
        switch (value) {
            case 1: {
                return 36;
            }
            case 2: {
                return 37;
            }
            case 3: {
                return 38;
            }
            case 4: {
                return 39;
            }
            case 5: {
                return 40;
            }
            case 6: {
                return 41;
            }
            case 7: {
                return 42;
            }
        }
        return 0;
    }

    static ColorRgb makeSpecial(boolean active, byte hit, SegmentRef state) {
        // Returns null unless active is set, hit is 120 and state is null.
        return active && hit == 120 && state == null ? new ColorRgb((byte)120, (byte)22, (byte)120) : null;
    }
}
