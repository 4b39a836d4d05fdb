/*
 * Accumulates trip totals and serializes them as four longs in a fixed order, which readFrom must
 * mirror. addSample always adds distance and adds dt to the all-time total, and adds dt to the
 * second total only when not tripping.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TripStats implements StreamReader {
	public long distance;
	public long maxSpeed;
	private long distanceNoTrip;
	private long distanceAll;

	private TripStats() {
	}

	public void reset() {
		distanceAll = distanceNoTrip = maxSpeed = distance = 0L;
	}

	public void addSample(long distance, long dt, boolean tripping) {
		this.distance += distance;
		if (!tripping) {
			this.distanceNoTrip += dt;
		}
		this.distanceAll += dt;
	}

	public void updateMax(long speedKmh) {
		maxSpeed = Math.max(speedKmh, maxSpeed);
	}

	public long averageSpeed(boolean isTripping) {
		long elapsed = getDistance(isTripping);
		if (elapsed > 0) {
			// The division happens before the 36/10 factor: distance 500 over elapsed 100000 gives
			// 5, then 18.
			return distance * 1000L / elapsed * 36L / 10L;
		} else {
			return 0;
		}
	}

	public long getDistance(boolean tripping) {
		return tripping ? distanceAll : distanceNoTrip;
	}

	public void write(DataOutputStream output) throws IOException {
		output.writeLong(distance);
		output.writeLong(maxSpeed);
		output.writeLong(distanceNoTrip);
		output.writeLong(distanceAll);
	}

	public void readFrom(DataInputStream input) throws IOException {
		distance = input.readLong();
		maxSpeed = input.readLong();
		distanceNoTrip = input.readLong();
		distanceAll = input.readLong();
	}

	/**
	 * Package-visible constructor; its argument is ignored.
	 */
	TripStats(TripStats unused) {
		this();
	}
}
