/*
 * Immutable layout for a table panel: position, size, key, visibility and a fixed background. It
 * also holds six row slots indexed 0 to 5 and a lookup from each key value to its position in the
 * constructor's key list. Rows are filled after construction with setRow or toggled with
 * setRowEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TableStyle {
	/**
	 * Evaluates to 5, so every per-row array has six slots.
	 */
	private static final int maxIndex = Math.max(Math.max(Math.max(0, 1), Math.max(2, 3)), Math.max(4, 5));

	public final short[] keyTable;
	public final boolean[] enabledRows;
	public final ProfileEntry[] rows;
	public final boolean visible;
	public final int x;
	public final int y;
	public final int background;
	public final int width;
	public final int height;
	public final short key;

	public static final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final int[] colorsA = {0xff0000, 0x000000, 0x208020}; //red,black,green
	public static final int[] colorsB = {0xffffff, 0xffff00, 0xffffff}; //white,yellow,white
	public static final int[] colorsC = {0xff0000, 0xffff00, 0x208020}; //red,yellow,green
	public static final int[] colorsD = {0xffffff, 0x000000, 0xffffff}; //white,black,white

	public TableStyle(short[] keys, int x, int y, int height, int width, short key, boolean visible) {
		this.background = 0x9ecbee;
		this.rows = new ProfileEntry[maxIndex + 1];
		this.enabledRows = new boolean[maxIndex + 1];

		// keyTable key is the values that are listed in the keys[] param.
		this.keyTable = buildIndex(keys);
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		this.key = key;
		this.visible = visible;
	}

	public void setRowEnabled(int row, boolean enable) {
		enabledRows[row] = enable;
	}

	public void setRow(ProfileEntry style) {
		// style.key must be within 0 to 5; adding a row also enables it.
		enabledRows[style.key] = true;
		rows[style.key] = style;
	}

	private static short[] buildIndex(short[] keys) {
		short[] keyTable = new short[maxIndex + 1];
		// Each key value maps to its 1-based position, and 0 marks absent keys; keys {3, 1} give
		// keyTable[3] = 1 and keyTable[1] = 2. A repeated key keeps its last position.
		for (int i = 0; i < keys.length; i++) {
			keyTable[keys[i]] = (short) (i + 1);
		}
		return keyTable;
	}
}
