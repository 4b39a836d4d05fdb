/*
 * Gives ColorRgb arrays element-wise value semantics for use as hash keys, carrying an expiry time
 * that comparisons ignore.
 */
package unnamed;

/**
 * Key pairing colour segments with an expiry time; equality and the hash use only the segments,
 * not the expiry time.
 */
public class TimedRouteKey {
	public final ColorRgb[] segments;
	public final long expiryTime;

	public TimedRouteKey(ColorRgb[] segments, long expiryTime) {
		this.segments = segments;
		this.expiryTime = expiryTime;
	}

	public TimedRouteKey(ColorRgb[] segments) {
		this.segments = segments;
		// The default expiry is two seconds after construction.
		this.expiryTime = System.currentTimeMillis() + 2000;
	}

	public int hashCode() {
		// Folds each element's hash in order, so arrays with equal elements give equal hashes;
		// null segments hash to 17.
		int i = 17;
		if (null != this.segments) {
			for (ColorRgb rgb : this.segments)
				i = 31 * i + rgb.hashCode();
		}
		return i;
	}

	public boolean equals(Object other) {
		if (null == other)
			return false;
		if (this == other)
			return true;
		if (!(other instanceof TimedRouteKey))
			return false;
		TimedRouteKey trk = (TimedRouteKey) other;
		if (trk.segments.length != this.segments.length)
			return false;
		for (int i = 0; i < this.segments.length; ++i) {
			if (!this.segments[i].equals(trk.segments[i]))
				return false;
		}
		return true;
	}

	public String toString() {
		return super.toString();
	}
}
