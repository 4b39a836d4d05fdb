package unnamed;

/**
 * One voice instruction: a distance class, a maneuver and a qualifier; 120 (0x78) in a slot means
 * "none". Two instructions are equal when all three bytes are.
 */
public class ColorRgb {
	/** Distance class ("50 m", "100 m" ...). */
	public final byte event;
	/** Turn, arrival or warning. */
	public final byte maneuver;
	/** Exit or waypoint number, "back", "then". */
	public final byte distance;

	public ColorRgb(byte event, byte maneuver, byte distance) {
		this.event = event;
		this.maneuver = maneuver;
		this.distance = distance;
	}

	/**
	 * Warnings (radar, dangerous place, possible control or radar) rather than route
	 * instructions; each kind keeps its own repeat cache.
	 */
	public boolean isSpecial() {
		return maneuver == 30 || maneuver == 32 || maneuver == 33 || maneuver == 34;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ColorRgb)) {
			return false;
		}
		final ColorRgb c = (ColorRgb) other;
		return event == c.event && maneuver == c.maneuver && distance == c.distance;
	}

	public int hashCode() {
		return ((event & 0xFF) << 16) | ((maneuver & 0xFF) << 8) | (distance & 0xFF);
	}
}
