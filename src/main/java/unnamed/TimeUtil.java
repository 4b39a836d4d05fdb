/*
 * Converts seconds to ticks by scaling to milliseconds in long arithmetic, then calling
 * FixedMath.toInt.
 */
package unnamed;

public class TimeUtil {

    public static int secondsToTicks( final long seconds ) {
        return (int)FixedMath.toInt(seconds * 1000);
    }
}
