/*
 * Shared constants for subclasses: a threshold table built from the feature levels and twelve
 * profile tables, plus thirteen integer pairs. createScreen returns a new VibrationFeedback on
 * every call.
 */
package unnamed;

public abstract class AbstractKeyMap
extends DeviceInfo {
    /**
     * Of the twelve styles, idleProfiles fills three adjacent slots and sleepProfiles fills two.
     */
    public static final ThresholdTable TABLE = new ThresholdTable(FeatureFlags.levels[1], FeatureFlags.levels, new TableStyle[]{ProfileTables.standardProfiles, ProfileTables.noAckProfiles, ProfileTables.ackProfiles, ProfileTables.altProfiles, ProfileTables.shortProfiles, ProfileTables.idleProfiles, ProfileTables.idleProfiles, ProfileTables.idleProfiles, ProfileTables.sleepProfiles, ProfileTables.sleepProfiles, ProfileTables.wakeProfiles, ProfileTables.onlineProfiles});
    public static final int[][] TIME_RANGES = new int[][]{{-36, -2}, {-37, -2}, {-25, -2}, {-13, -2}, {-14, -2}, {-34, -2}, {-35, -2}, {-43, -2}, {-44, -2}, {-6, 26}, {-7, 27}, {-11, 25}, {-10, 44}};

    public AbstractStep createScreen() {
        return new VibrationFeedback();
    }
}
