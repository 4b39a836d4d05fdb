/*
 * Switches the NightVisionMode setting by the sun. On each tick, refresh reads the current
 * position and time, computes that date's sunrise and sunset for the position with fixed-point
 * solar formulas, and toggles the setting when its state matches the result of the day-window
 * check. isInSunWindow prepares the shared calendar and then calls computeSunTimes, which writes
 * the two time fields that the window check reads right after.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class SunCalculator implements Ticker {
    /**
     * One instance is shared: isInSunWindow sets its time before computeSunTimes and the minute
     * lookup read fields from it.
     */
    final Calendar calendar = Calendar.getInstance();
    //-- Shared and static values
    private static final long HOURS_PER_DEGREE = FixedMath.toFixed(15L) / 60L;
    /**
     * Each constant applies toFixed to an integer and then divides by a power of ten to keep the
     * decimals; here 572957795 divided by 10^7 gives 57.2957795.
     */
    private static final long DEGREES_PER_RADIAN = FixedMath.toFixed(572957795L) / 10000000L;
    private static final long RADIANS_PER_DEGREE = FixedMath.toFixed(17453293L) / 1000000000L;
    private static final long TWO_PI = FixedMath.toFixed(628318530L) / 100000000L;
    private static final long MEAN_LONGITUDE = FixedMath.toFixed(489495042L) / 100000000L;
    private static final long MEAN_ANOMALY = FixedMath.toFixed(62400408L) / 10000000L;
    private static final long ANOMALY_RATE = FixedMath.toFixed(628331969L) / 1000000L;
    private static final long ANOMALY_RATE_CENTURY = FixedMath.toFixed(62830195L) / 100000L;
    private static final long OBLIQUITY = FixedMath.toFixed(409093L) / 1000000L;
    private static final long OBLIQUITY_RATE = FixedMath.toFixed(2269L) / 10000000L;
    private static final long ECCENTRICITY = FixedMath.toFixed(33423L) / 1000000L;
    private static final long ECCENTRICITY_TERM = FixedMath.toFixed(34907L) / 100000000L;
    private static final long EQUATION_TERM_1 = FixedMath.toFixed(430398L) / 10000000L;
    private static final long EQUATION_TERM_2 = FixedMath.toFixed(92502L) / 100000000L;
    /**
     * 7305315 divided by 10 gives 730531.5, the day count that is subtracted before scaling by
     * 36525 days per century.
     */
    private static final long JULIAN_EPOCH = FixedMath.toFixed(7305315L) / 10L;
    /**
     * Computed once from -0.833 degrees converted to radians and used as the numerator term of the
     * hour-angle ratio.
     */
    private static final int DECLINATION_FACTOR = FixedMath.lookupLog(RADIANS_PER_DEGREE * -833L / 1000L);
    //-- Shared and static values.End
    
    private final GeoCoordinate coordinate = new GeoCoordinate();
    /**
     * Only valid for the date and position given to the last computeSunTimes call.
     */
    private long sunriseMillis;
    private long sunsetMillis;
    
    /**
     * Latitude and longitude must be fixed-point degrees, since they are multiplied by
     * RADIANS_PER_DEGREE, and month is 1-based. The day count uses integer division: for month 1,
     * (1 + 9) / 12 = 0 and 275 / 9 = 30; for month 3, the first term is 1 and the second is 91.
     * The day count then becomes centuries, the sun angles and the hour angle, which are combined
     * with the equation-of-time term into the two times.
     */
    public void computeSunTimes(int day, int month, int year, long latitude, long longitude) {
                //Time since the epoch, in Julian centuries
                 long julianDays = (FixedMath.toFixed((367 * year) - ((7 * ((year + ((month + 9) / 12)))) / 4) +
                                ((275 * month) / 9) + day) - JULIAN_EPOCH) / 36525L;

                //Sun mean longitude, wrapped to 0 - 2PI
                long meanLongitude = wrapAngle(MEAN_LONGITUDE + FixedMath.multiply(ANOMALY_RATE, julianDays), TWO_PI);
                //Sun mean anomaly, wrapped to 0 - 2PI
                long sunPosition = wrapAngle(MEAN_ANOMALY + FixedMath.multiply(ANOMALY_RATE_CENTURY, julianDays), TWO_PI);
                //Ecliptic obliquity term
                int geometricMeanInclination = FixedMath.lookupLog(OBLIQUITY - FixedMath.multiply(OBLIQUITY_RATE, julianDays));
                //Equation of center
                long meanAnomaly = FixedMath.multiply(ECCENTRICITY, FixedMath.lookupLog(sunPosition)) + FixedMath.multiply(ECCENTRICITY_TERM, FixedMath.lookupLog(sunPosition << 1));
                //True longitude
                long trueLongitude = meanLongitude + meanAnomaly;
                // This product is clamped by arcsinApprox, so rounding just past the bounds still
                // gives a finite declination.
                long angle = FixedMath.multiply(geometricMeanInclination, FixedMath.lookupLog(trueLongitude));
                //Declination
                long geometricSunDeclination = arcsinApprox(angle);
                //Latitude in radians
                long rdLatitude = FixedMath.multiply(RADIANS_PER_DEGREE, latitude);
                // This product and the next form the numerator term and the divisor of the ratio
                // that complementTerm turns into the hour angle.
                long solarZenithAngle = FixedMath.multiply(FixedMath.lookupLog(rdLatitude), FixedMath.lookupLog(geometricSunDeclination));
                long n = FixedMath.multiply( FixedMath.logScaled(rdLatitude), FixedMath.logScaled(geometricSunDeclination));
                //Sunrise hour angle
                long sunHourAngle = complementTerm(FixedMath.divide(DECLINATION_FACTOR - solarZenithAngle, n));
                //Equation of time plus longitude
                long equationTime = FixedMath.multiply(EQUATION_TERM_1, FixedMath.lookupLog(trueLongitude << 1)) - 
                                    FixedMath.multiply(EQUATION_TERM_2, FixedMath.lookupLog(trueLongitude << 2)) - 
                                    meanAnomaly + FixedMath.multiply(RADIANS_PER_DEGREE, longitude);

                 //Sunrise and sunset, in fixed-point hours
                 sunriseMillis = FixedMath.multiply( 3294198L - ( equationTime + sunHourAngle), DEGREES_PER_RADIAN) / 15L;
                 // Sunset differs from sunrise only in the sign of the hour angle, so their gap is
                 // twice the hour angle in degrees divided by 15. The base 3294198 is twice
                 // arcsinApprox's bound of 1647099.
                 sunsetMillis = FixedMath.multiply( 3294198L - ( equationTime - sunHourAngle), DEGREES_PER_RADIAN) / 15L;
    }

    /**
     * Keeps the fractional part of angle / twoPi, scaled back up: an angle of 2.25 turns gives
     * 2.25 minus 2, and 0.25 times twoPi.
     */
    private static long wrapAngle(long angle, long twoPi) {
        long div = FixedMath.divide(angle, twoPi);
        return FixedMath.multiply(div - FixedMath.truncate(div), twoPi);
    }

    private static int arcsinApprox(long x) {
        // Inputs at or beyond either bound return the bound value directly, so the square root
        // below is only reached for x strictly between them.
        if (x >= 1048576L) {
            return 1647099;
        } else if (x <= -1048576L) {
            return -1647099;
        }

        return FixedMath.inverseLookup(FixedMath.divide(x, FixedMath.sqrt(1048576L - FixedMath.multiply(x, x))));
    }

    /**
     * Mirrors arcsinApprox against 1647099: x at or above 1048576 gives 0, and x at or below
     * -1048576 gives 3294198, so an out-of-range ratio still yields a number.
     */
    private static int complementTerm(long x) {
        return 1647099 - arcsinApprox(x);
    }
            
    /**
     * Ticks come every 60000 ms, so the setting can follow sunrise or sunset within about a
     * minute.
     */
    public long getDelay() {
        return 60000L;
    }
    
    public void onTick() { 
        this.refresh();
    }
    
    public void refresh() {
        AppController ac = AppController.getInstance();
        NightVisionMode nvp = ac.getProfileStore().getSettingsHandler();
        // The position is written into the reused coordinate field instead of a new object.
        ac.getLocationProvider().getCurrentCoordinate(this.coordinate);
        // Night vision is on inside the sun window (day) or off outside it (night): switch it
        // over. A non-locking toggle, so a manual choice made with a lock stays in force.
        if(this.isInSunWindow(this.coordinate) == nvp.isEnabled()) {
            nvp.toggle(false);
        }
    }
    
    private boolean isInSunWindow(GeoCoordinate position) {
        long timestamp = AppController.getInstance().getLocationProvider().getCurrentGpsData().elapsed;
        int currentHour;
        // A positive GPS time is read as local time in the calendar's zone; otherwise the
        // application clock is used.
        if(timestamp > 0L) {
            this.calendar.setTime(new Date(timestamp));
            currentHour = this.calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            this.calendar.setTime(new Date(AppController.getInstance().getCurrentTime()));
            // The raw offset and the extra DST offset are both whole hours from integer division.
            // With a raw offset of one hour and DST in effect, local hour 14 becomes 12.
            int offset = this.calendar.getTimeZone().getRawOffset() / 3600000;
            int dstOffset = (this.calendar.getTimeZone().getOffset(1, this.calendar.get(Calendar.YEAR),
                    this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DATE),
                    this.calendar.get(Calendar.DAY_OF_WEEK),
                    this.calendar.get(Calendar.HOUR_OF_DAY) * 3600000 + this.calendar.get(Calendar.MINUTE) * 60000)
                    - this.calendar.getTimeZone().getRawOffset()) / 3600000;
            // DST counts only when it is in effect on the current date and time.
            currentHour = this.calendar.get(Calendar.HOUR_OF_DAY) - (offset + dstOffset);
        }
        
        // Calendar months start at 0, so 1 is added to match computeSunTimes.
        this.computeSunTimes(this.calendar.get(Calendar.DATE), this.calendar.get(Calendar.MONTH) + 1, 
                this.calendar.get(Calendar.YEAR), position.latitude, position.longitude);
        
        // Minutes become a fraction of an hour: 6:30 gives 6 plus 30/60, or 6.5.
        long current = FixedMath.toFixed(currentHour) + FixedMath.toFixed(this.calendar.get(Calendar.MINUTE)) / 60L;
        // The 15/60 constant, a quarter hour, widens the window: the time counts as inside from 15
        // minutes before sunrise until 15 minutes after sunset.
        return ((current + HOURS_PER_DEGREE) > this.sunriseMillis) && ((current - HOURS_PER_DEGREE) < this.sunsetMillis);
    }
}
