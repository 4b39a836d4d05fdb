/*
 * Produces date-time strings of the form day.month.year hour:minute, each part zero-padded, by
 * letting the user edit a time field and a date field in a form. parseDate reads such a string
 * back into a starting value and falls back to the current app time when the string is empty or
 * malformed. formatDate returns null when the form is cancelled.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.DateField;

public abstract class DateText {
    public static String formatNow() {
        return formatDate(AppController.getInstance().getCurrentTime());
    }
    public static String parseDate(final String input) {
        if (input.equals("")) return formatNow();
        try {
            final Calendar t = Calendar.getInstance();
            // Fixed offsets expect a two-digit day and month, a four-digit year, and hour and
            // minute after single separators; month is stored zero-based, hence the minus one.
            t.set(Calendar.DAY_OF_MONTH, Integer.parseInt(input.substring(0, 2)));
            t.set(Calendar.MONTH, Integer.parseInt(input.substring(3, 5)) - 1);
            t.set(Calendar.YEAR, Integer.parseInt(input.substring(6, 10)));
            t.set(Calendar.HOUR_OF_DAY, Integer.parseInt(input.substring(11, 13)));
            t.set(Calendar.MINUTE, Integer.parseInt(input.substring(14, 16)));
            return formatDate(t.getTime().getTime());
        } catch (final IndexOutOfBoundsException e) {
            return formatNow();
        } catch (final NumberFormatException e) {
            return formatNow();
        }
    }
    public static String formatDate(final long t) {
        // the time field is edited as a time of day on 1970-01-01
        // in the default timezone
        final Calendar cal = Calendar.getInstance();
        // The current calendar zone is kept so the date field can be read back in it after
        // editing.
        final String clientTimeZone = cal.getTimeZone().getID();
        cal.setTimeZone(TimeZone.getDefault());
        final Date date = new Date(t);
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        final LabelItem msg = new LabelItem(68);
        final DateItem hour = new DateItem("time", cal.getTime(),
        DateField.TIME);
        final DateItem yymmdd = new DateItem("date", date,
        DateField.DATE);
        final MenuEntry2 items[] = { msg, hour, yymmdd };
        final ItemForm f = new ItemForm(StringTable.getString(69), items);
        // -1 from show means the form was cancelled.
        if (f.show() == -1) return null;
        cal.setTimeZone(TimeZone.getTimeZone(clientTimeZone));
        cal.setTime(yymmdd.getDate());
        final StringBuffer buf = new StringBuffer();
        if (cal.get(Calendar.DAY_OF_MONTH) < 10)
            buf.append('0').append(cal.get(Calendar.DAY_OF_MONTH)).append('.');
        else buf.append(cal.get(Calendar.DAY_OF_MONTH)).append('.');
        if (cal.get(Calendar.MONTH) + 1 < 10)
            buf.append('0').append(cal.get(Calendar.MONTH) + 1).append('.');
        else buf.append(cal.get(Calendar.MONTH) + 1).append('.');
        final int year = cal.get(Calendar.YEAR);
        // Pads the year to four digits, so a year of 5 becomes 0005.
        if (year < 1000) buf.append('0');
        if (year < 100) buf.append('0');
        if (year < 10) buf.append('0');
        buf.append(year).append(' ');
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(hour.getDate());
        if (cal.get(Calendar.HOUR_OF_DAY) < 10)
            buf.append('0').append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
        else buf.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
        if (cal.get(Calendar.MINUTE) < 10)
            buf.append('0').append(cal.get(Calendar.MINUTE));
        else buf.append(cal.get(Calendar.MINUTE));
        return buf.toString();
    }
}
