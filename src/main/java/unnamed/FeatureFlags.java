package unnamed;

/**
 * Build constants of the platform: screen class and the zoom steps.
 */
public interface FeatureFlags {
	/** Large fonts for large screens. */
	boolean largeScreen = false;

	/** Small fonts for small screens. */
	boolean smallScreen = false;

	/** The small system font for outlined texts. */
	boolean smallFont = false;

	/**
	 * Zoom steps in ascending order, as distances in 20.20 fixed point; one step per map style of
	 * AbstractKeyMap.TABLE, and levels[1] is the default zoom. The values of the original build
	 * are not known: these are chosen. The smallest reaches 0.2 km, where the map screen offers
	 * entry 218.
	 */
	long[] levels = {
			FixedMath.toFixed(1L) / 5L, FixedMath.toFixed(1L) / 2L, FixedMath.toFixed(1L),
			FixedMath.toFixed(2L), FixedMath.toFixed(5L), FixedMath.toFixed(10L),
			FixedMath.toFixed(20L), FixedMath.toFixed(50L), FixedMath.toFixed(100L),
			FixedMath.toFixed(200L), FixedMath.toFixed(500L), FixedMath.toFixed(1000L) };
}
