package unnamed;

/**
 * Drawing style of one road class (one row of a TableStyle): line colour and width, outline,
 * joints and the accent colour of the centre dots and one-way arrows.
 */
public class ProfileEntry {

	/**
	 * Row (road class, 0 to 5) this style belongs to.
	 */
	public final int key;

	public final int color;

	/**
	 * Line width in pixels.
	 */
	public final int width;

	/**
	 * Whether an outline is drawn under the line.
	 */
	public final boolean outlined;

	/**
	 * Whether line pieces are joined with rounded ends.
	 */
	public final boolean rounded;

	/**
	 * Colour of the dotted centre line and the one-way arrows by day.
	 */
	public final int dayAccentColor;

	/**
	 * Colour of the dotted centre line and the one-way arrows at night.
	 */
	public final int nightAccentColor;

	/**
	 * Whether segments of this class are drawn at once while the index is walked, with no layer
	 * sorting and no outline pass.
	 */
	public final boolean enabled;

	/**
	 * Pixels added to the width for the outline pass.
	 */
	public final int outlineWidth;

	public ProfileEntry(int key, int color, int width, boolean outlined, boolean rounded, int dayAccentColor, int nightAccentColor) {
		this(key, color, width, outlined, rounded, dayAccentColor, nightAccentColor, false, 2);
	}

	public ProfileEntry(int key, int color, int width, boolean outlined, boolean rounded, int dayAccentColor, int nightAccentColor, boolean enabled, int outlineWidth) {
		this.key = key;
		this.color = color;
		this.width = width;
		this.outlined = outlined;
		this.rounded = rounded;
		this.dayAccentColor = dayAccentColor;
		this.nightAccentColor = nightAccentColor;
		this.enabled = enabled;
		this.outlineWidth = outlineWidth;
	}
}
