/*
 * Parses NMEA-style text sentences. validateSentence checks the leading '$', an accepted
 * identifier and an optional checksum. parseFields copies chosen comma-separated fields into
 * caller buffers. The static helpers turn field text into FixedMath fixed-point numbers, signed
 * coordinates and epoch milliseconds.
 */
package unnamed;

public final class NmeaParser
{

    /**
     * Identifiers are matched as prefixes right after '$', so "$GPRMCX" also matches GPRMC.
     */
    private static final String sentenceTypes[] = {
        "GPRMC", "GPGGA", "PNOK"
    };
    /**
     * Reused by copyField across calls on this instance, and replaced only when a field is longer
     * than it.
     */
    private char charBuffer[];

    public NmeaParser()
    {
        charBuffer = new char[10];
    }

    private void copyField(String source, StringBuffer target, int start, int end)
    {
        int length = end - start;
        if(charBuffer.length < length)
            charBuffer = new char[length];
        source.getChars(start, end, charBuffer, 0);
        target.delete(0, target.length());
        target.append(charBuffer, 0, length);
    }

    /**
     * fieldIndices must be in ascending order, counting fields from 0; target[k] receives field
     * fieldIndices[k]. Example: "A,B,C" with {0,2} copies "A" at the first comma and "C" after the
     * loop, then returns true.
     */
    public boolean parseFields(String source, int fieldIndices[], StringBuffer target[])
    {
        int numFields = fieldIndices.length;
        int length = source.length();
        int fieldNumber = 0;
        int fieldsCopied = 0;
        int start = 0;
        int end;
        for(end = source.indexOf(',');end != -1 && end < length;end = source.indexOf(',', start))
        {
            if(fieldsCopied < numFields && fieldNumber++ == fieldIndices[fieldsCopied])
                copyField(source, target[fieldsCopied++], start, end);
            start = end + 1;
        }

        // The text after the last comma, or the whole string when there is no comma, is the final
        // field.
        if(fieldsCopied < numFields && fieldNumber++ == fieldIndices[fieldsCopied])
            copyField(source, target[fieldsCopied++], start, length);
        return fieldsCopied == numFields;
    }

    public static boolean validateSentence(StringBuffer sb)
    {
        int length = sb.length();
        if(length == 0 || sb.charAt(0) != '$')
            return false;
        boolean match = false;
        for(int i = 0; i < sentenceTypes.length; i++)
        {
            String type = sentenceTypes[i];
            int typeLength = type.length();
            // A buffer too short to hold '$' plus an identifier skips it; if every identifier is
            // skipped, match stays false from its start value.
            if(length <= typeLength)
                continue;
            match = true;
            for(int j = 0; match && j < typeLength; j++)
                match = sb.charAt(j + 1) == type.charAt(j);

            if(match)
                break;
        }

        if(!match)
            return false;
        // optional "*XX" suffix: XOR of all characters between '$' and '*'
        int checksumPos = length - 3;
        if(checksumPos > 0 && sb.charAt(checksumPos) == '*')
        {
            // Character.digit gives -1 for a non-hex character, and either -1 makes the combined
            // value negative; for example, msb -1 shifts to -16.
            int lsb = Character.digit(sb.charAt(length - 1), 16);
            int msb = Character.digit(sb.charAt(length - 2), 16);
            int checksum = (msb << 4) | lsb;
            if(checksum < 0)
                return false;
            // XORing every character between '$' and '*' into the stated checksum leaves 0 exactly
            // when the two agree.
            for(int i = 1; i < checksumPos; i++)
                checksum ^= sb.charAt(i);

            if(checksum != 0)
                return false;
            // On success the buffer loses "*XX" and then '$', so it holds just the sentence body.
            sb.delete(checksumPos, length);
        }
        sb.deleteCharAt(0);
        return true;
    }

    public static int indexOfChar(StringBuffer sb, char ch)
    {
        int length = sb.length();
        for(int i = 0; i < length; i++)
            if(sb.charAt(i) == ch)
                return i;

        return -1;
    }

    /**
     * Accepts digits only, with no sign. An empty range returns 0, and any non-digit throws
     * NumberFormatException.
     */
    public static int parseInt(StringBuffer input, int srcBegin, int srcEnd, int radix)
    {
        int result = 0;
        for(int i = srcBegin; i < srcEnd; i++)
        {
            int digit = Character.digit(input.charAt(i), radix);
            if(digit < 0)
                throw new NumberFormatException();
            result = result * radix + digit;
        }

        return result;
    }

    public static long parseFraction(StringBuffer input, int srcBegin, int srcEnd, int radix)
    {
        long result = 0L;
        // Reads digits right to left and divides after each one. For "25" it gives (0+5)/10 = 0.5,
        // then (0.5+2)/10 = 0.25, in fixed point.
        for(int i = srcEnd - 1; i >= srcBegin; i--)
        {
            int digit = Character.digit(input.charAt(i), 10);
            if(digit < 0)
                throw new NumberFormatException();
            result = (result + FixedMath.toFixed(digit)) / radix;
        }

        return result;
    }

    public static long parseDecimal(StringBuffer buf)
    {
        boolean negative = buf.charAt(0) == '-';
        int pos = negative ? 1 : 0;
        int dotPos = indexOfChar(buf, '.');
        // A dot at the number's start, as in ".5" or "-.5", is rejected. The buffer must not be
        // empty.
        if(dotPos == pos)
            throw new NumberFormatException();
        int len = buf.length();
        long result;
        if(dotPos != -1)
            result = FixedMath.toFixed(parseInt(buf, pos, dotPos, 10)) + parseFraction(buf, dotPos + 1, len, 10);
        else
            result = FixedMath.toFixed(parseInt(buf, pos, len, 10));
        if(negative)
            result = -result;
        return result;
    }

    // NMEA "dddmm.mmmm" plus hemisphere letter to signed fixed-point degrees
    public static long parseCoordinate(StringBuffer buf, char hemiSign)
    {
        try
        {
            int dotPos = indexOfChar(buf, '.');
            // The two digits before the dot are whole minutes. Example: "4916.45" with 'N' gives
            // 49 degrees plus 16.45/60, about 49.2742. With no dot, minutesStart is -3 and parsing
            // fails.
            int minutesStart = dotPos - 2;
            if(minutesStart >= 0)
            {
                long degrees = FixedMath.toFixed(parseInt(buf, 0, minutesStart, 10));
                long minutes = FixedMath.toFixed(parseInt(buf, minutesStart, dotPos, 10));
                minutes += parseFraction(buf, dotPos + 1, buf.length(), 10);
                long result = degrees + minutes / 60L;
                if('N' == hemiSign || 'E' == hemiSign)
                    return result;
                if('S' == hemiSign || 'W' == hemiSign)
                    return -result;
            }
            throw new Exception("Coordinate parsing failure");
        }
        catch(Throwable ex)
        {
            // Errors pass through unchanged without a throws clause, including
            // NumberFormatException from the digit helpers.
            throw sneakyThrow(ex);
        }
    }

    // "hhmmss" and "ddmmyy" to milliseconds since the epoch (UTC)
    public static long parseDateTime(StringBuffer time, StringBuffer date)
    {
        // Starts from 2000-01-01 00:00 UTC and adds whole years, months, days, hours, minutes and
        // seconds. Two-digit years map to 2000 through 2099.
        long result = 946684800000L;
        int baseYear = 2000;
        int year = parseInt(date, 4, 6, 10) + baseYear;
        int month = parseInt(date, 2, 4, 10);
        int day = parseInt(date, 0, 2, 10);
        int hour = parseInt(time, 0, 2, 10);
        int minute = parseInt(time, 2, 4, 10);
        int second = parseInt(time, 4, 6, 10);
        // Adds 366 or 365 days per full year under the Gregorian leap rule. Year 2024 adds 24
        // years, six of them leap (2000 to 2020).
        for(int i = baseYear; i < year; i++)
            if(i % 4 == 0 && i % 100 != 0 || i % 400 == 0)
                result += 31622400000L;
            else
                result += 31536000000L;

        // Adds the length of each full month before the given one; February takes 29 days in a
        // leap year.
        for(int i = 1; i < month; i++)
            if(i == 2)
            {
                if(year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
                    result += 2505600000L;
                else
                    result += 2419200000L;
            } else
            if(i == 1 || i == 3 || i == 5 || i == 7 || i == 8 || i == 10 || i == 12)
                result += 2678400000L;
            else
                result += 2592000000L;

        result += (day - 1) * 86400000L;
        result += hour * 3600000L;
        result += minute * 60000L;
        result += second * 1000L;
        return result;
    }

    /**
     * The cast is erased at run time, so ex is thrown as it is. The RuntimeException return type
     * lets callers write throw sneakyThrow(ex), although the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex)
        throws T
    {
        throw (T) ex;
    }
}
