/*
 * Turns one route event (its event, distance and maneuver fields) into instruction codes that
 * index instructionNames, appended to a Vector as Byte objects. The MediaFormats methods describe
 * the same table as a set of named clips, with a pause code and a welcome code.
 */
package unnamed;

import java.util.Vector;

public class RouteEventEncoder implements MediaFormats, ResultHandler {

    /**
     * Instruction code = index here (0..39). Entries with an empty name have no clip.
     */
    public static final String[] instructionNames = {"left", "right", "straight", "left_slightly", "left_tightly",
            "right_slightly", "right_tightly", "back", "50", "100",
            "200", "300", "500", "1000", "",
            "", "", "sliproad", "roundabout", "",
            "", "", "", "", "",
            "", "hello", "deviate", "destination", "arrival",
            "route", "then", "wrong_way", "radar", "pause",
            "pre-pause", "waypoint", "dangerous_place", "possible_control", "possible_radar" };

    public RouteEventEncoder() {
    }

    public void handleResult(Vector routeAudio, ColorRgb colorRgb, boolean isFirst) {
        // Every event after the first begins with 31 ("then").
        if(!isFirst) routeAudio.addElement(new Byte((byte) 31));

        // Events 8–11, 24 and 25 add the distance words "100", "200", "500", "1000", "50" and
        // "300". Events 27–29 add codes 14–16, whose names are empty.
        switch(colorRgb.event) {
        case 8:
            routeAudio.addElement(new Byte((byte) 9));
            break;
        case 9:
            routeAudio.addElement(new Byte((byte) 10));
            break;
        case 10:
            routeAudio.addElement(new Byte((byte) 12));
            break;
        case 11:
            routeAudio.addElement(new Byte((byte) 13));
            break;
        case 24:
            routeAudio.addElement(new Byte((byte) 8));
            break;
        case 25:
            routeAudio.addElement(new Byte((byte) 11));
            break;
        case 27:
            routeAudio.addElement(new Byte((byte) 14));
            break;
        case 28:
            routeAudio.addElement(new Byte((byte) 15));
            break;
        case 29:
            routeAudio.addElement(new Byte((byte) 16));
            break;
        default:
            break;
        }
        // Code 18 ("roundabout") is added unless distance is 120 or 23, or maneuver is 31.
        if(0x78 != colorRgb.distance && 0x17 != colorRgb.distance && 0x1f != colorRgb.maneuver) {
            routeAudio.addElement(new Byte((byte) 18));
        }
        // Maneuvers become direction codes; for example, 1 gives 3 ("left_slightly"). Maneuvers
        // not listed add nothing.
        switch(colorRgb.maneuver) {
        default:
            break;
        case 0: // left
            routeAudio.addElement(new Byte((byte) 0));
            break;
        case 1:
            routeAudio.addElement(new Byte((byte) 3));
            break;
        case 2:
            routeAudio.addElement(new Byte((byte) 4));
            break;
        case 3: // right
            routeAudio.addElement(new Byte((byte) 1));
            break;
        case 4:
            routeAudio.addElement(new Byte((byte) 5));
            break;
        case 5:
            routeAudio.addElement(new Byte((byte) 6));
            break;
        case 6:
            routeAudio.addElement(new Byte((byte) 7));
            break;
        case 7: // straight
            routeAudio.addElement(new Byte((byte) 2));
            break;
        case 19:
            routeAudio.addElement(new Byte((byte) 26));
            break;
        case 20:
            routeAudio.addElement(new Byte((byte) 27));
            break;
        case 21:
            routeAudio.addElement(new Byte((byte) 28));
            break;
        case 22:
            routeAudio.addElement(new Byte((byte) 29));
            break;
        case 26:
            routeAudio.addElement(new Byte((byte) 32));
            break;
        case 30:
            routeAudio.addElement(new Byte((byte) 33));
            break;
        case 31: // waypoint
            // Waypoints return early: they add optional distance codes 19–25 through
            // distanceInstructions, then 36, and skip the distance suffix below.
            if(0x78 != colorRgb.distance) {
                distanceInstructions(routeAudio, colorRgb.distance);
            }
            routeAudio.addElement(new Byte((byte) 36));
            return;
        case 32:
            routeAudio.addElement(new Byte((byte) 37));
            break;
        case 33:
            routeAudio.addElement(new Byte((byte) 38));
            break;
        case 34:
            routeAudio.addElement(new Byte((byte) 39));
            break;
        }
        // Distance 120 means no suffix. Example: not first, event 9, distance 6, maneuver 3 gives
        // [31, 10, 18, 1, 7], read as then, 200, roundabout, right, back.
        if(0x78 != colorRgb.distance) {
            switch(colorRgb.distance) {
            default:
                return;
            case 6:
                // Maneuver 21 (code 28, "destination") leaves out the trailing "back".
                if(21 != colorRgb.maneuver) {
                    routeAudio.addElement(new Byte((byte) 7));
                }
                return;
            case 12:
                routeAudio.addElement(new Byte((byte) 19));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 13:
                routeAudio.addElement(new Byte((byte) 20));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 14:
                routeAudio.addElement(new Byte((byte) 21));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 15:
                routeAudio.addElement(new Byte((byte) 22));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 16:
                routeAudio.addElement(new Byte((byte) 23));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 17:
                routeAudio.addElement(new Byte((byte) 24));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            case 18:
                routeAudio.addElement(new Byte((byte) 25));
                routeAudio.addElement(new Byte((byte) 17));
                return;
            // Distance 23 adds 30 ("route"); distances not listed add nothing.
            case 23:
                routeAudio.addElement(new Byte((byte) 30));
                break;
            }
        }
    }

    private void distanceInstructions(Vector routeAudio, byte distType) {
        // Maps distance types 36–42 to codes 19–25, whose names are empty; other values add
        // nothing.
        switch(distType) {
        case 36:
            routeAudio.addElement(new Byte((byte) 19));
            break;
        case 37:
            routeAudio.addElement(new Byte((byte) 20));
            break;
        case 38:
            routeAudio.addElement(new Byte((byte) 21));
            break;
        case 39:
            routeAudio.addElement(new Byte((byte) 22));
            break;
        case 40:
            routeAudio.addElement(new Byte((byte) 23));
            break;
        case 41:
            routeAudio.addElement(new Byte((byte) 24));
            break;
        case 42:
            routeAudio.addElement(new Byte((byte) 25));
            break;
        default:
            break;
        }
    }

    /**
     * Returns number of supported instructions which can be presented
     *
     * @return number of instructions
     */
    public int getInstructionCount() {
        return instructionNames.length;
    }

    /**
     * Returns name of instruction
     *
     * @param i instruction index
     * @return name of instruction
     */
    public String getInstructionName(int i) {
        // An index outside 0..39 throws ArrayIndexOutOfBoundsException.
        return instructionNames[i];
    }

    /**
     * Checks if supplied instruction index represents pause instruction
     *
     * @param index instruction index
     * @return true - it is pause instruction
     */
    public boolean isPause(int index) {
        // 0x22 is 34, the "pause" entry.
        return index == 0x22;
    }

    /**
     * Checks if supplied instruction index represents welcome message
     *
     * @param code Instruction code
     * @return true - welcome message
     */
    public boolean isHello(int code) {
        // 0x1a is 26, the "hello" entry.
        return code == 0x1a;
    }

    /**
     * Returns route instruction code for pause command
     *
     * @return route instruction code
     */
    public int getPauseCode() {
        return 0x22;
    }

    public int getPrePauseCode() {
        // 0x23 is 35, the "pre-pause" entry.
        return 0x23;
    }

    public int getBlockCount() {
        // One block per instruction, and the resource name is the instruction name.
        return getInstructionCount();
    }

    public String getResourceName(int i) {
        return getInstructionName(i);
    }

    /**
     * The pause is generated silence, and instructions without a name have no clip to load.
     */
    public boolean isDeferred(int i) {
        return isPause(i) || getInstructionName(i).length() == 0;
    }

    public boolean isReleasable(byte i) {
        // The byte is widened to int, so only code 26 ("hello") is releasable.
        return isHello(i);
    }
}
