package unnamed;

/**
 * Holds five values.
 */
public class LayoutSet extends TwoKeyParams {
	/** The values. */
	private BigNumber screenA, screenB, screenC, screenD, screenE;

	/**
	 * Returns the first value.
	 * 
	 * @return the first value.
	 */
	public BigNumber getScreenA() {
		return screenA;
	}

	/**
	 * Returns the second value.
	 * 
	 * @return the second value.
	 */
	public BigNumber getScreenB() {
		return screenB;
	}

	/**
	 * Returns the third value.
	 * 
	 * @return the third value.
	 */
	public BigNumber getScreenC() {
		return screenC;
	}

	/**
	 * Returns the fourth value.
	 * 
	 * @return the fourth value.
	 */
	public BigNumber getScreenD() {
		return screenD;
	}

	/**
	 * Returns the fifth value.
	 * 
	 * @return the fifth value.
	 */
	public BigNumber getScreenE() {
		return screenE;
	}
}
