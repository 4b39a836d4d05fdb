package unnamed;

/** A point whose coordinates are fixed-point numbers with 20 fractional bits.
 *
 * @see FixedMath
 */
public final class FixedPoint{
	public FixedPoint(){}
	/**
	 * Takes raw 20.20 values, not integers; convert with FixedMath.toFixed.
	 */
	public FixedPoint(long xFixed, long yFixed){
		super();
		this.xFixed = xFixed;
		this.yFixed = yFixed;
	}
	
	/** x coordinate **/
	public long xFixed;
	/** y coordinate **/
	public long yFixed;
	
	/** Returns the integral part of the x coordinate. */
	public int getIntX(){ return (int)FixedMath.toInt(xFixed); }
	/** Returns the integral part of the y coordinate. */
	public int getIntY(){ return (int)FixedMath.toInt(yFixed); }
}
