package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class TextUtil {
    /** A null string is written as an empty one (as Record writes its strings). */
    public static String orEmpty(String value) {
        return Record.orEmpty(value);
    }

    /**
     * Splits on a single character and drops empty pieces, so "a,,b," gives {"a","b"}; a null
     * value gives null and an empty value gives an empty array.
     */
    public  static String[] split(String value, char delimiter) {
        if (value == null) return null;

        int len = value.length();
        int cnt = 0;
        int cur = 0;
        int pos = value.indexOf(delimiter);

        // First pass only counts non-empty pieces so the result array can be sized exactly before
        // the second pass fills it.
        while (pos != -1) {
            if (cur != pos) {
                cnt++;
            }

            cur = pos + 1;
            pos = value.indexOf(delimiter, cur);
        }

        if (cur != len) cnt++;

        String[] res = new String[cnt];
        int offset = 0;

        cur = 0;
        pos = value.indexOf(delimiter);

        while (pos != -1) {
            if (cur != pos) {
                res[offset++] = value.substring(cur, pos);
            }

            cur = pos + 1;
            pos = value.indexOf(delimiter, cur);
        }

        // Trailing text after the last delimiter counts as a final piece; a delimiter at the very
        // end adds nothing.
        if (cur != len) res[offset] = value.substring(cur);
        return res;
    }

    /**
     * Reads lines from input stream into name=value pairs and returns properties hashtable.
     */
    public  static Hashtable readProperties(Reader reader) throws IOException {
        Hashtable props = new Hashtable();
        String line;

        while ((line = readLine(reader)) != null) {
            line = line.trim();

            // Blank lines and lines starting with '#' are skipped; a later duplicate key replaces
            // the earlier value.
            if (line.length() > 0 && line.charAt(0) != '#') {
                int pos = line.indexOf('=');

                if (pos < 0) {
                    throw new IOException("Property file has an invalid line: " + line);
                } else {
                    // Only the first '=' separates key from value, so "a=b=c" maps "a" to "b=c".
                    props.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                }
            }
        }

        return props;
    }

    /**
     * Returns text until end of line. If we encounter end of stream, we return
     * what we have at that moment unless it is empty in which case we return null.
     * <p/>
     * Carriage returns are skipped, so UNIX and DOS EOLs are handled.
     */
    public  static String readLine(Reader reader) {
        try {
            StringBuffer buf = new StringBuffer();
            int ch;

            while (true) {
                ch = reader.read();

                switch (ch) {
                    // Falls through to return the partial line when the stream ends after some
                    // text.
                    case -1:
                        if (buf.length() == 0) {
                            return null;
                        }
                    case '\n': // UNIX, DOS EOL
                        return buf.toString();

                    case '\r': // skipped
                        break;
                    default:
                        buf.append((char) ch);
                }
            }
        } catch (Throwable e) {
            // Wraps nothing: the IOException from read escapes unchecked even though this method
            // declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
