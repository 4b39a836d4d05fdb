package unnamed;

/**
 * Holds five values.
 */
public class LayoutSet extends TwoKeyParams {
	/** The values. */
	private BigNumber screenA, screenB, screenC, screenD, screenE;

	/**
	 * A private key: modulus and private exponent, then the five values (p, q, dP, dQ, qInv).
	 */
	public LayoutSet(BigNumber first, BigNumber second, BigNumber screenA, BigNumber screenB,
			BigNumber screenC, BigNumber screenD, BigNumber screenE) {
		super(true, first, second);
		this.screenA = screenA;
		this.screenB = screenB;
		this.screenC = screenC;
		this.screenD = screenD;
		this.screenE = screenE;
	}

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
