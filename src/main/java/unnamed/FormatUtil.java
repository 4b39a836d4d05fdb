/*
 * Static helpers that turn fixed-point values, dates and strings into display text, and compare or
 * check simple inputs. The distance and duration methods run their values through FixedMath before
 * formatting.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class FormatUtil {

    private static final long thresholdMeters;

    static {
        thresholdMeters = FixedMath.toFixed(3L);
    }

    public FormatUtil() {
    }

    /**
     * Converts hours to whole minutes, then splits them into zero-padded hours and minutes. For
     * example, 90 minutes gives "01:30". Hours do not wrap at 24.
     */
    public static String formatDuration(long totalHours) {
        StringBuffer buffer = new StringBuffer();
        int minutes = (int)FixedMath.toInt(FixedMath.round(totalHours * 3600L)) / 60;
        int hour = minutes / 60;
        if(hour < 10)
            buffer.append('0');
        buffer.append(hour).append(':');
        int minute = minutes % 60;
        if(minute < 10)
            buffer.append('0');
        buffer.append(minute);
        return buffer.toString();
    }

    /**
     * A negative distance gives an empty string. A distance below thresholdMeters is scaled by the
     * conversion factor and rounded to a step that grows with its size. A larger distance is shown
     * as a whole number with newUnitSymbol.
     */
    public static String formatQuantity(long distance, long conversionFactorFixed, String unitSymbol, String newUnitSymbol) {
        String result;
        if(distance < 0L) {
            int value = (int)FixedMath.toInt(1000L * distance);
            result = "";
        } else
        if(distance < thresholdMeters) {
            int rounded = (int)FixedMath.toInt(FixedMath.toInt(1000L * distance) * conversionFactorFixed);
            int mCount;
            // With this factor, values below 500 round to the nearest 10, below 1000 to the
            // nearest 50, and otherwise to the nearest 100. For example, 437 becomes 440.
            if(conversionFactorFixed == 0x100000L)
                if(rounded < 500)
                    mCount = (rounded + 5) / 10 * 10;
                else
                if(rounded < 1000)
                    mCount = (rounded + 25) / 50 * 50;
                else
                    mCount = (rounded + 50) / 100 * 100;
            else
            if(rounded < 500)
                mCount = (rounded + 25) / 50 * 50;
            else
            if(rounded < 1000)
                mCount = (rounded + 55) / 100 * 100;
            else
                mCount = (rounded + 250) / 500 * 500;
            result = (new StringBuffer()).append(mCount).append(unitSymbol).toString();
        } else
        {
            int rounded = (int)FixedMath.toInt(distance);
            result = (new StringBuffer()).append(rounded).append(newUnitSymbol).toString();
        }
        return result.trim();
    }

    /**
     * Prints the whole part, a dot, one digit from ten times the fraction, and "km". A negative
     * distance gives an empty string.
     */
    public static String formatDistance(long distance) {
        long unused1 = 0L;
        long unused2 = 0L;
        StringBuffer result = new StringBuffer();
        if(distance < 0L) {
            result.append("");
        } else {
            long integerPart = FixedMath.truncate(distance);
            long fractionMeters = distance - integerPart;
            long tenthsOfKm = 10L * fractionMeters;
            result.append(FixedMath.toInt(integerPart)).append(".").append(FixedMath.toInt(tenthsOfKm)).append("km");
        }
        return result.toString();
    }

    /**
     * Builds "year-MM-dd HH:mm" in the default time zone from the Calendar fields YEAR, MONTH,
     * DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH is zero-based, hence the +1.
     */
    public static String formatDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer result = new StringBuffer();
        result.append(calendar.get(1));
        result.append('-');
        appendPadded(result, calendar.get(2) + 1, 2);
        result.append('-');
        appendPadded(result, calendar.get(5), 2);
        result.append(' ');
        appendPadded(result, calendar.get(11), 2);
        result.append(':');
        appendPadded(result, calendar.get(12), 2);
        return result.toString();
    }

    /**
     * Adds zeros in front until the digits fill width. Longer values are appended unchanged, and a
     * minus sign counts toward the width.
     */
    public static StringBuffer appendPadded(StringBuffer buffer, int value, int width) {
        String valueStr = Integer.toString(value);
        for(int i = valueStr.length(); i < width; i++)
            buffer.append('0');

        buffer.append(valueStr);
        return buffer;
    }

    /**
     * Non-positive distances give 0. The division by 36 happens before the multiplication by rpm,
     * so its remainder is dropped first.
     */
    public static final long scaleByRate(int rpm, long distanceMeters) {
        if(distanceMeters <= 0L)
            return 0L;
        else
            return FixedMath.toInt(10L * distanceMeters / 36L * rpm);
    }

    public static final String padLeft(String s, char padChar, int width) {
        if(width <= s.length())
            return s;
        int padCount = width - s.length();
        char padding[] = new char[padCount];
        for(int i = 0; i < padCount; i++)
            padding[i] = padChar;

        return (new StringBuffer()).append(new String(padding)).append(s).toString();
    }

    /**
     * precisionFactor becomes 10 to the power precision, or 0 when precision is 0.
     */
    public static StringBuffer formatDecimal(long rate, String decimalSeparator, int precision) {
        int integerPart = (int)FixedMath.toInt(rate);
        StringBuffer result = new StringBuffer();
        int precisionFactor = precision != 0 ? 1 : 0;
        for(int i = 0; i < precision; i++)
            precisionFactor *= 10;

        int fractionalPart = (int)FixedMath.toInt((rate - FixedMath.toFixed(integerPart)) * (long)precisionFactor);
        result.append(integerPart);
        if(precision > 0)
            result.append(decimalSeparator);
        // Adds leading zeros until the fraction reaches the current place. For example, precision
        // 3 and fraction 42 give "0" then "42", so ".042". A zero fraction gives three zeros.
        for(int i = 0; i < precision; i++) {
            precisionFactor /= 10;
            if(fractionalPart >= precisionFactor) {
                result.append(fractionalPart);
                break;
            }
            result.append('0');
        }

        return result;
    }

    /**
     * The maps are equal when they have the same size and every left key maps to an equal value in
     * right. Equal sizes make that check enough in both directions.
     */
    public static boolean mapsEqual(Hashtable left, Hashtable right) {
        if(left.size() != right.size())
            return false;
        for(Enumeration keys = left.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            if(!right.containsKey(key) || !left.get(key).equals(right.get(key)))
                return false;
        }

        return true;
    }

    /**
     * Returns the string unchanged if it is non-empty and has only digits, '+', '*' and '#'.
     * Otherwise it returns null.
     */
    public static String sanitizeDialString(String dial) {
        if(dial == null || dial.length() == 0)
            return null;
        int n = dial.length();
        for(int i = 0; i < n; i++) {
            char c = dial.charAt(i);
            if(!Character.isDigit(c) && c != '+' && c != '*' && c != '#')
                return null;
        }

        return dial;
    }
}
