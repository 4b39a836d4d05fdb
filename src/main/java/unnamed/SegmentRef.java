package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One route event (maneuver, via-point, camera, danger place...) of the TRIP section. It lies at
 * the end of the route segment whose cell holds it. A null event in a cell list stands for the
 * destination.
 * <p>
 * Wire layout, 21 bytes: short type, byte flags, short sub, int length (m), int announce (m),
 * int offset (s), int rate (mm/s).
 */
public final class SegmentRef {
	/** Shown on the turn panel; the distance chain restarts after it. */
	private static final int DISPLAYED = 0x01;
	/** Warned ahead by voice (cameras, danger). */
	private static final int ANNOUNCED = 0x02;
	/** Has a position along its polyline (the length field). */
	private static final int POSITIONED = 0x04;
	/** Carries a travel time to the destination. */
	private static final int TIMED = 0x08;
	/** Follows another maneuver closely ("then ..."). */
	private static final int LINKED = 0x10;
	/** Announced with a longer lead. */
	private static final int IMMINENT = 0x20;
	/** May be announced far ahead. */
	private static final int FAR = 0x40;

	private final short type;
	private final byte flags;
	private final short sub;
	private final int length;
	private final int announce;
	private final int offset;
	private final int rate;
	/** Via-point number, set on the client; not on the wire. */
	private int number;

	private SegmentRef(short type, byte flags, short sub, int length, int announce, int offset, int rate) {
		this.type = type;
		this.flags = flags;
		this.sub = sub;
		this.length = length;
		this.announce = announce;
		this.offset = offset;
		this.rate = rate;
	}

	public static SegmentRef read(DataInputStream in) throws IOException {
		short type = in.readShort();
		byte flags = in.readByte();
		short sub = in.readShort();
		int length = in.readInt();
		int announce = in.readInt();
		int offset = in.readInt();
		int rate = in.readInt();
		return new SegmentRef(type, flags, sub, length, announce, offset, rate);
	}

	/**
	 * An event of the given type with no flags and no data.
	 */
	public static SegmentRef forId(short type) {
		return new SegmentRef(type, (byte) 0, (short) 0, 0, 0, 0, 0);
	}

	public short getType() {
		return type;
	}

	private boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isDisplayed() {
		return hasFlag(DISPLAYED);
	}

	public boolean isAnnounced() {
		return hasFlag(ANNOUNCED);
	}

	public boolean isValid() {
		return hasFlag(POSITIONED);
	}

	public boolean isTimed() {
		return hasFlag(TIMED);
	}

	public boolean isLinked() {
		return hasFlag(LINKED);
	}

	public boolean isImminent() {
		return hasFlag(IMMINENT);
	}

	public boolean isOutdated() {
		return hasFlag(FAR);
	}

	/**
	 * Distance of the event before the end of its segment, km in fixed point.
	 */
	public long getAnnounceDistance() {
		return FixedMath.toFixed(announce) / 1000L;
	}

	/**
	 * Position of the event along its polyline, km in fixed point.
	 */
	public long getLength() {
		return FixedMath.toFixed(length) / 1000L;
	}

	/**
	 * Travel time from the event to the destination, in seconds.
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Speed before the event, m/s in fixed point.
	 */
	public long getRate() {
		return FixedMath.toFixed(rate) / 1000L;
	}

	/** Turn of a bare turn event (type -2). */
	public short getTurn() {
		return sub;
	}

	/** Turn into a roundabout (type 8). */
	public short getEntryTurn() {
		return (short) (sub & 0xFF);
	}

	/** Roundabout exit (type 8); 255 = unknown. */
	public int getExitNumber() {
		return (sub >> 8) & 0xFF;
	}

	/** Angle of a speed camera (types 20 to 22), in degrees. */
	public int getAngle() {
		return sub;
	}

	/**
	 * False for plain turns (0 to 7) and via-points (23), whose type is the turn icon itself.
	 */
	public boolean hasSubState() {
		return !(type >= 0 && type <= 7 || type == 23);
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getCount() {
		return number;
	}

	/** A speed camera (types 20 to 22). */
	public boolean isCritical() {
		return type >= 20 && type <= 22;
	}

	/** A dangerous place (type 25). */
	public boolean isWarning() {
		return type == 25;
	}

	/**
	 * Likelihood in percent: the sub value of a possible control (type 24); other events are
	 * certain (100).
	 */
	public int getLevel() {
		return type == 24 ? sub : 100;
	}
}
