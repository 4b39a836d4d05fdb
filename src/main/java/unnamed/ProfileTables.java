/*
 * Builds nine fixed TableStyle presets once, in the static initializer, from palette slots
 * inherited from PaletteStore. Every preset shares portOrder, its first two palette slots and its
 * numeric settings except one short argument. Each then fills rows by index with ProfileEntry
 * values and disables the rows it leaves out.
 */
package unnamed;

public final class ProfileTables extends PaletteStore
{

    /**
     * Lists row indices in the order the first four presets set their rows. It is declared before
     * the static block, so it is already filled when the presets read it.
     */
    public static final short portOrder[] = {
        4, 5, 0, 1, 2, 3
    };
    public static final TableStyle standardProfiles;
    public static final TableStyle noAckProfiles;
    public static final TableStyle ackProfiles;
    public static final TableStyle altProfiles;
    public static final TableStyle shortProfiles;
    public static final TableStyle idleProfiles;
    public static final TableStyle sleepProfiles;
    public static final TableStyle wakeProfiles;
    public static final TableStyle onlineProfiles;

    static
    {
        // Reference preset: rows 4 and 5 get 6, rows 0 and 1 get 10, and rows 2 and 3 get 14, with
        // both flags true on every row.
        standardProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)4, true);
        standardProfiles.setRow(new ProfileEntry(4, paletteSlot8, 6, true, true, paletteSlot6, paletteSlot7));
        standardProfiles.setRow(new ProfileEntry(5, paletteSlot9, 6, true, true, paletteSlot6, paletteSlot7));
        standardProfiles.setRow(new ProfileEntry(0, paletteSlot10, 10, true, true, paletteSlot6, paletteSlot7));
        standardProfiles.setRow(new ProfileEntry(1, paletteSlot11, 10, true, true, paletteSlot6, paletteSlot7));
        standardProfiles.setRow(new ProfileEntry(2, paletteSlot12, 14, true, true, paletteSlot6, paletteSlot7));
        standardProfiles.setRow(new ProfileEntry(3, paletteSlot13, 14, true, true, paletteSlot6, paletteSlot7));
        // Same as standardProfiles, except that row 4's second flag is false and rows 2 and 3 get
        // 10 instead of 14.
        noAckProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)4, true);
        noAckProfiles.setRow(new ProfileEntry(4, paletteSlot8, 6, true, false, paletteSlot6, paletteSlot7));
        noAckProfiles.setRow(new ProfileEntry(5, paletteSlot9, 6, true, true, paletteSlot6, paletteSlot7));
        noAckProfiles.setRow(new ProfileEntry(0, paletteSlot10, 10, true, true, paletteSlot6, paletteSlot7));
        noAckProfiles.setRow(new ProfileEntry(1, paletteSlot11, 10, true, true, paletteSlot6, paletteSlot7));
        noAckProfiles.setRow(new ProfileEntry(2, paletteSlot12, 10, true, true, paletteSlot6, paletteSlot7));
        noAckProfiles.setRow(new ProfileEntry(3, paletteSlot13, 10, true, true, paletteSlot6, paletteSlot7));
        // Rows 4, 5 and 0 use the longer ProfileEntry form, with an extra flag and the value 1.
        // Rows 0 and 1 drop to 6.
        ackProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)4, true);
        ackProfiles.setRow(new ProfileEntry(4, paletteSlot8, 6, true, true, paletteSlot6, paletteSlot7, true, 1));
        ackProfiles.setRow(new ProfileEntry(5, paletteSlot9, 6, true, true, paletteSlot6, paletteSlot7, true, 1));
        ackProfiles.setRow(new ProfileEntry(0, paletteSlot10, 6, true, true, paletteSlot6, paletteSlot7, false, 1));
        ackProfiles.setRow(new ProfileEntry(1, paletteSlot11, 6, true, true, paletteSlot6, paletteSlot7));
        ackProfiles.setRow(new ProfileEntry(2, paletteSlot12, 10, true, true, paletteSlot6, paletteSlot7));
        ackProfiles.setRow(new ProfileEntry(3, paletteSlot13, 10, true, true, paletteSlot6, paletteSlot7));
        // Rows 4 and 5 have both flags false. Rows 4, 5 and 0 get 3 plus the extra flag with 1;
        // rows 1 to 3 get 6.
        altProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)4, true);
        altProfiles.setRow(new ProfileEntry(4, paletteSlot8, 3, false, false, paletteSlot6, paletteSlot7, true, 1));
        altProfiles.setRow(new ProfileEntry(5, paletteSlot9, 3, false, false, paletteSlot6, paletteSlot7, true, 1));
        altProfiles.setRow(new ProfileEntry(0, paletteSlot10, 3, true, true, paletteSlot6, paletteSlot7, true, 1));
        altProfiles.setRow(new ProfileEntry(1, paletteSlot11, 6, true, true, paletteSlot6, paletteSlot7));
        altProfiles.setRow(new ProfileEntry(2, paletteSlot12, 6, true, true, paletteSlot6, paletteSlot7));
        altProfiles.setRow(new ProfileEntry(3, paletteSlot13, 6, true, true, paletteSlot6, paletteSlot7));
        // First preset built with the short argument 0 instead of 4. It sets only rows 0 to 3 and
        // disables rows 4 and 5.
        shortProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)0, true);
        shortProfiles.setRow(new ProfileEntry(0, paletteSlot10, 3, false, false, paletteSlot6, paletteSlot7, true, 1));
        shortProfiles.setRow(new ProfileEntry(1, paletteSlot11, 4, true, true, paletteSlot6, paletteSlot7));
        shortProfiles.setRow(new ProfileEntry(2, paletteSlot12, 4, true, true, paletteSlot6, paletteSlot7));
        shortProfiles.setRow(new ProfileEntry(3, paletteSlot13, 4, true, true, paletteSlot6, paletteSlot7));
        shortProfiles.setRowEnabled(4, false);
        shortProfiles.setRowEnabled(5, false);
        // Rows 0, 4 and 5 are disabled; row 1 uses paletteSlot14 with both flags false.
        idleProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)0, true);
        idleProfiles.setRow(new ProfileEntry(1, paletteSlot14, 4, false, false, paletteSlot6, paletteSlot7));
        idleProfiles.setRow(new ProfileEntry(2, paletteSlot12, 4, true, true, paletteSlot6, paletteSlot7));
        idleProfiles.setRow(new ProfileEntry(3, paletteSlot13, 6, true, true, paletteSlot6, paletteSlot7));
        idleProfiles.setRowEnabled(4, false);
        idleProfiles.setRowEnabled(5, false);
        idleProfiles.setRowEnabled(0, false);
        // Like idleProfiles, but each set row uses the longer form with the extra flag and 0, and
        // its second flag is false.
        sleepProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)0, true);
        sleepProfiles.setRow(new ProfileEntry(1, paletteSlot14, 3, false, false, paletteSlot6, paletteSlot7, true, 0));
        sleepProfiles.setRow(new ProfileEntry(2, paletteSlot12, 4, true, false, paletteSlot6, paletteSlot7, true, 0));
        sleepProfiles.setRow(new ProfileEntry(3, paletteSlot13, 5, true, false, paletteSlot6, paletteSlot7, true, 0));
        sleepProfiles.setRowEnabled(4, false);
        sleepProfiles.setRowEnabled(5, false);
        sleepProfiles.setRowEnabled(0, false);
        // Rows 2 and 3 switch to paletteSlot15 and paletteSlot16, and all three set rows have both
        // flags false.
        wakeProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)0, true);
        wakeProfiles.setRow(new ProfileEntry(1, paletteSlot14, 3, false, false, paletteSlot6, paletteSlot7, true, 0));
        wakeProfiles.setRow(new ProfileEntry(2, paletteSlot15, 4, false, false, paletteSlot6, paletteSlot7, true, 0));
        wakeProfiles.setRow(new ProfileEntry(3, paletteSlot16, 4, false, false, paletteSlot6, paletteSlot7, true, 0));
        wakeProfiles.setRowEnabled(4, false);
        wakeProfiles.setRowEnabled(5, false);
        wakeProfiles.setRowEnabled(0, false);
        // The only preset with the short argument 1. Just rows 2 and 3 are set, row 2 with value
        // 1, and rows 0, 1, 4 and 5 are disabled.
        onlineProfiles = new TableStyle(portOrder, paletteSlot4, paletteSlot5, 0, 30, (short)1, true);
        onlineProfiles.setRow(new ProfileEntry(2, paletteSlot15, 1, false, false, paletteSlot6, paletteSlot7, true, 0));
        onlineProfiles.setRow(new ProfileEntry(3, paletteSlot16, 4, false, false, paletteSlot6, paletteSlot7, true, 0));
        onlineProfiles.setRowEnabled(4, false);
        onlineProfiles.setRowEnabled(5, false);
        onlineProfiles.setRowEnabled(0, false);
        onlineProfiles.setRowEnabled(1, false);
    }
}
