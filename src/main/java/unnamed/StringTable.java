/*
 * Loads the string table for a locale from /res/i18n/<locale>/strings.table into a static instance
 * that getString reads by id; init must run first, and calling it again replaces the table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
    private String[] table;
    private static StringTable instance;

    public static void init(final String locale) {
        instance = new StringTable(locale);
    }

    private StringTable(final String locale) {
        load(locale);
    }

    private void load(final String locale) {
        // A null or blank locale is rejected before any resource is opened; an IOException becomes
        // a RuntimeException naming the locale.
        if (locale == null || "".equals(locale.trim())) {
            throw new IllegalArgumentException();
        }
        try {
            final InputStream inputStream = ResourceLoader.openResource(new StringBuffer()
                    .append("/res/i18n/")
                    .append(locale)
                    .append("/strings.table")
                    .toString());
            this.table = StreamUtil.readStringArray(inputStream);
            StreamUtil.closeInputQuietly(inputStream);
        } catch (final IOException e) {
            final String errorMessage = new StringBuffer().append("Could not read required resource: ").append(locale).toString();
            throw new RuntimeException(errorMessage);
        }
    }

    public static String getString(final int id) {
        // A missing init surfaces as NullPointerException and is rethrown with a message; an id
        // out of range, negative included, reports the id and table length.
        try {
            return instance.table[id];

        } catch (final NullPointerException e) {
            final RuntimeException ex = new RuntimeException("Resource bundle not initialized.");
            throw ex;
        } catch (final ArrayIndexOutOfBoundsException e) {
            final String errorMessage = new StringBuffer().append("Resource identifier out of range for current language: ").append(id).append(" (max: ").append(instance.table.length).append(")").toString();
            throw new RuntimeException(errorMessage);

        }
    }
}
