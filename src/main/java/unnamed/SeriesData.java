package unnamed;

/**
 * POI layer of a map (LAYR type 2) held as columns: one row per POI. setEntry fills a ProfileData
 * holder from one row.
 */
public class SeriesData {
    public final short version;
    public final GpsCoordinate[] entries;
    public final String[] names;
    public final String[] titles;
    public final String[] authors;
    public final String[] altNames;
    public final String[] notes;
    public final String[] cacheKeys;

    public SeriesData(int count, short version) {
        this.version = version;
        this.entries = new GpsCoordinate[count];
        this.names = new String[count];
        this.titles = new String[count];
        this.authors = new String[count];
        this.altNames = new String[count];
        this.notes = new String[count];
        this.cacheKeys = new String[count];
    }

    /**
     * Copies row i into the target: its position and name first, then the text columns.
     */
    public void setEntry(int i, ProfileData target) {
        target.copyFrom(entries[i]);
        target.setName(entries[i].getName());
        target.setName2(names[i]);
        target.setTitle(titles[i]);
        target.setAuthor(authors[i]);
        target.setCode(altNames[i]);
        target.setNote(notes[i]);
        target.setCache(cacheKeys[i]);
    }
}
